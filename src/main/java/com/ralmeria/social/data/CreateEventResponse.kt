/*
 * Holds the created event's id and its title, which may be absent.
 */
package com.ralmeria.social.data

data class CreateEventResponse(val id: Int, val title: String?)
