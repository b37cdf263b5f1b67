/*
 * Admin view of one post, covering author, body, like, dislike and comment counts, open reports
 * and creation time, with the counts nullable.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class AdminPostDto(
    val id: Int,
    val author: String?,
    @SerializedName("author_id") val authorId: Int?,
    val body: String?,
    val likes: Int? = 0,
    val dislikes: Int? = 0,
    val comments: Int? = 0,
    @SerializedName("open_reports") val openReports: Int? = 0,
    @SerializedName("created_at") val createdAt: String?,
)
