/*
 * Carries one group chat message, mapping snake_case JSON keys onto the sender and timestamp
 * fields.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class GroupMessageDto(
    val id: Int,
    @SerializedName("sender_id") val senderId: Int?,
    @SerializedName("sender_name") val senderName: String?,
    val mine: Boolean = false,
    val body: String?,
    @SerializedName("created_at") val createdAt: String?
)
