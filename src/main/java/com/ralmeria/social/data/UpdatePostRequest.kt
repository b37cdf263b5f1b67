/*
 * Request body for editing a post's text, sent as content like a new post's.
 */
package com.ralmeria.social.data

data class UpdatePostRequest(
    val content: String,
)
