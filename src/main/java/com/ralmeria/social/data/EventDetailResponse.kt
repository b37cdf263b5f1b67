/*
 * Wraps a single event under the JSON key "event" for a detail reply.
 */
package com.ralmeria.social.data

data class EventDetailResponse(val event: EventDto)
