/*
 * Wraps the single created post found under the JSON key "post".
 */
package com.ralmeria.social.data

data class CreatePostResponse(val post: PostDto)
