/*
 * Minimal person entry with a numeric id and a name that may be null.
 */
package com.ralmeria.social.data

data class PersonDto(
    val id: Int,
    val name: String?
)
