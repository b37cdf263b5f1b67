/*
 * Holds one user's profile parsed from JSON, with Gson SerializedName mapping snake_case keys to
 * camelCase properties.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class ProfileUserDto(
    val id: Int,
    val name: String?,
    val bio: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("is_me") val isMe: Boolean = false,
    @SerializedName("is_following") val isFollowing: Boolean = false,
    @SerializedName("followers_count") val followersCount: Int = 0,
    @SerializedName("following_count") val followingCount: Int = 0,
)
