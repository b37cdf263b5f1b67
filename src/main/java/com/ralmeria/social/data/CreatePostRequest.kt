/*
 * Request body for a text-only post; content is the same field the multipart variant sends.
 */
package com.ralmeria.social.data

data class CreatePostRequest(
    val content: String,
)
