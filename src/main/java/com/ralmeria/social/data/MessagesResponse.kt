/*
 * Bundles a conversation's id, the other participant's name and that conversation's list of
 * MessageDto entries.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class MessagesResponse(
    @SerializedName("conversation_id") val conversationId: Int,
    @SerializedName("other_name") val otherName: String?,
    val messages: List<MessageDto>
)
