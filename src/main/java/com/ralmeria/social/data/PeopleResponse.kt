/*
 * Wraps a JSON object whose people array decodes into a list of PersonDto entries.
 */
package com.ralmeria.social.data

data class PeopleResponse(
    val people: List<PersonDto>
)
