/*
 * Carries a new event's details; startsAt is required and sent as "starts_at", while description
 * and location default to null.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class CreateEventRequest(
    val title: String,
    val description: String? = null,
    val location: String? = null,
    @SerializedName("starts_at") val startsAt: String,
)
