/*
 * RSVP reply where my_rsvp may be null and going_count defaults to zero.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class RsvpResponse(
    @SerializedName("my_rsvp") val myRsvp: String?,
    @SerializedName("going_count") val goingCount: Int = 0,
)
