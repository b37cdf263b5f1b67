/*
 * Describes one report filed against a post, carrying the post's id, body and author alongside the
 * reporter and reason.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class PostReportDto(
    val id: Int,
    @SerializedName("post_id") val postId: Int,
    @SerializedName("post_body") val postBody: String?,
    @SerializedName("post_author") val postAuthor: String?,
    val reporter: String?,
    val reason: String?,
    @SerializedName("created_at") val createdAt: String?
)
