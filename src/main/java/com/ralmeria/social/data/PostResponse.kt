/*
 * Wraps a single post found under the JSON key post for decoding.
 */
package com.ralmeria.social.data

data class PostResponse(
    val post: PostDto
)
