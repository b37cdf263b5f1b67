/*
 * Summarizes one album as listed in AlbumsResponse: id, name, owner fields, photo count and
 * optional cover URL, read from snake_case JSON keys.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class AlbumSummaryDto(
    val id: Int,
    val name: String?,
    @SerializedName("owner_id") val ownerId: Int?,
    @SerializedName("is_owner") val isOwner: Boolean = false,
    @SerializedName("photos_count") val photosCount: Int = 0,
    @SerializedName("cover_url") val coverUrl: String? = null,
)
