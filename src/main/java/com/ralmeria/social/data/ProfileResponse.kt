/*
 * Pairs a ProfileUserDto with a list of posts decoded from one JSON object.
 */
package com.ralmeria.social.data

data class ProfileResponse(
    val user: ProfileUserDto,
    val posts: List<PostDto>
)
