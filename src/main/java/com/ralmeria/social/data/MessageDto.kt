/*
 * Describes one chat message, with Gson's SerializedName mapping snake_case JSON keys onto
 * camelCase fields.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

/**
 * Only id and mine are non-nullable, and mine, mediaUrl and mediaType have default values.
 */
data class MessageDto(
    val id: Int,
    @SerializedName("sender_id") val senderId: Int?,
    @SerializedName("sender_name") val senderName: String?,
    val mine: Boolean = false,
    val body: String?,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("media_type") val mediaType: String? = null,
    @SerializedName("created_at") val createdAt: String?
)
