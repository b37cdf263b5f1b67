/*
 * Request body whose only field is one RSVP status string.
 */
package com.ralmeria.social.data

data class RsvpRequest(val status: String)
