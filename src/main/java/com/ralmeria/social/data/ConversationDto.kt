/*
 * Describes one conversation summary; Gson maps snake_case keys such as "last_body" onto these
 * fields, and every field except id may be null.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class ConversationDto(
    val id: Int,
    @SerializedName("other_id") val otherId: Int?,
    @SerializedName("other_name") val otherName: String?,
    @SerializedName("last_body") val lastBody: String?,
    @SerializedName("last_at") val lastAt: String?,
)
