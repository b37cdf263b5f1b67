/*
 * Holds one post as Gson decodes it, with snake_case JSON keys mapped to camelCase properties
 * through SerializedName.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class PostDto(
    val id: Int,
    val author: String?,
    @SerializedName("author_id") val authorId: Int?,
    @SerializedName("author_avatar_url") val authorAvatarUrl: String? = null,
    val body: String?,
    val likes: Int? = 0,
    val dislikes: Int? = 0,
    val comments: Int? = 0,
    @SerializedName("my_reaction") val myReaction: String? = null,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("media_type") val mediaType: String? = null,
    @SerializedName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerializedName("author_is_following") val authorIsFollowing: Boolean? = null,
    @SerializedName("created_at") val createdAt: String?
)
