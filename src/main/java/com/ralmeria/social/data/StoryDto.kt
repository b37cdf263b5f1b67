/*
 * One story item, where only id and a nullable url are required and the timestamps stay raw
 * strings.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class StoryDto(
    val id: Int,
    val url: String?,
    val caption: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
)
