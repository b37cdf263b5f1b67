/*
 * Models one comment as Gson decodes it from the API's JSON, with SerializedName mapping
 * snake_case keys such as author_id and media_url onto camelCase properties.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class CommentDto(
    val id: Int,
    val author: String?,
    @SerializedName("author_id") val authorId: Int?,
    @SerializedName("parent_id") val parentId: Int? = null,
    val body: String?,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("media_type") val mediaType: String? = null,
    val likes: Int? = 0,
    val dislikes: Int? = 0,
    @SerializedName("my_reaction") val myReaction: String? = null,
    @SerializedName("created_at") val createdAt: String?,
)
