/*
 * User record mapped from JSON; annotated properties read the snake_case keys token_balance and
 * push_topic.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class UserDto(
    val id: Int,
    val name: String?,
    val email: String?,
    val role: String?,
    @SerializedName("token_balance") val tokenBalance: Int?,
    @SerializedName("push_topic") val pushTopic: String?
)
