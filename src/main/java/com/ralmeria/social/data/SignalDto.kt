/*
 * Signal as read from JSON, with snake_case keys mapped onto camelCase properties by Gson
 * annotations.
 */
package com.ralmeria.social.data

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class SignalDto(
    val id: Int,
    @SerializedName("from_user_id") val fromUserId: Int,
    @SerializedName("to_user_id") val toUserId: Int?,
    val type: String,
    val payload: JsonObject?,
)
