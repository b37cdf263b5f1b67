/*
 * Per-user story entry with snake_case JSON keys mapped by SerializedName, and isMe defaulting to
 * false.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class StoryUserDto(
    @SerializedName("user_id") val userId: Int,
    val name: String?,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("is_me") val isMe: Boolean = false,
)
