/*
 * Mirrors an event's JSON, mapping snake_case keys such as starts_at and going_count to camelCase
 * properties through Gson's SerializedName.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class EventDto(
    val id: Int,
    val title: String?,
    val description: String? = null,
    val location: String? = null,
    @SerializedName("starts_at") val startsAt: String?,
    @SerializedName("owner_name") val ownerName: String? = null,
    @SerializedName("going_count") val goingCount: Int = 0,
    @SerializedName("my_rsvp") val myRsvp: String? = null,
    val going: List<String>? = null,
    val maybe: List<String>? = null
)
