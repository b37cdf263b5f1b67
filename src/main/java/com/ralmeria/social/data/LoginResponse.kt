/*
 * Holds the token and UserDto that a login returns together.
 */
package com.ralmeria.social.data

data class LoginResponse(
    val token: String,
    val user: UserDto
)
