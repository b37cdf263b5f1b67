/*
 * Wraps the list of live streams returned by a listing call.
 */
package com.ralmeria.social.data

data class LiveListResponse(
    val streams: List<LiveStreamDto>
)
