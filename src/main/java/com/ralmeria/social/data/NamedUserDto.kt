/*
 * Pairs a user id with a name that may be null.
 */
package com.ralmeria.social.data

data class NamedUserDto(
    val id: Int,
    val name: String?
)
