/*
 * One album photo with its URL and optional caption, uploader and created_at timestamp string.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class AlbumPhotoDto(
    val id: Int,
    val url: String?,
    val caption: String? = null,
    val uploader: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
