/*
 * Wraps the list of comment records found under the JSON key "comments".
 */
package com.ralmeria.social.data

data class CommentsResponse(
    val comments: List<CommentDto>
)
