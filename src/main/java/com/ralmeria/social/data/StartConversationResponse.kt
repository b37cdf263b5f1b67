/*
 * Response with the new conversation id and the other participant's id and name, both possibly
 * null.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class StartConversationResponse(
    val id: Int,
    @SerializedName("other_id") val otherId: Int?,
    @SerializedName("other_name") val otherName: String?,
)
