/*
 * Wraps a list of events under the JSON key "events" in one reply.
 */
package com.ralmeria.social.data

data class EventsResponse(val events: List<EventDto>)
