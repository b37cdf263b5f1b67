/*
 * Response wrapper carrying the one comment returned after adding it.
 */
package com.ralmeria.social.data

data class AddCommentResponse(val comment: CommentDto)
