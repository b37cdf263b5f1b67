/*
 * Snapshot of one room's state, including its participants and signals.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

/**
 * Only serverTime is declared nullable; status, lock flag and lists are not.
 */
data class LiveStateResponse(
    @SerializedName("room_id") val roomId: Int,
    val status: String,
    @SerializedName("is_locked") val isLocked: Boolean,
    val participants: List<ParticipantDto>,
    val signals: List<SignalDto>,
    @SerializedName("server_time") val serverTime: String?
)
