/*
 * Wraps a single UserDto under a user field and carries nothing else.
 */
package com.ralmeria.social.data

data class MeResponse(
    val user: UserDto
)
