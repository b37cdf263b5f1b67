/*
 * Video room feature switches and limits, each read from a JSON key prefixed video_rooms_; the
 * property names drop that prefix, so enabled maps to video_rooms_enabled.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

/**
 * Kotlin defaults apply when an argument is omitted: every switch is on except public rooms and
 * recording, with limits of 5 concurrent rooms, 4 participants per room and 60 minutes per
 * session.
 */
data class VideoRoomSettingsDto(
    @SerializedName("video_rooms_enabled") val enabled: Boolean = true,
    @SerializedName("video_rooms_private_enabled") val privateEnabled: Boolean = true,
    @SerializedName("video_rooms_public_enabled") val publicEnabled: Boolean = false,
    @SerializedName("video_rooms_invite_only_enabled") val inviteOnlyEnabled: Boolean = true,
    @SerializedName("video_rooms_recording_enabled") val recordingEnabled: Boolean = false,
    @SerializedName("video_rooms_max_concurrent_rooms") val maxConcurrentRooms: Int = 5,
    @SerializedName("video_rooms_max_participants_per_room") val maxParticipantsPerRoom: Int = 4,
    @SerializedName("video_rooms_max_session_minutes") val maxSessionMinutes: Int = 60,
    @SerializedName("video_rooms_friends_only_enabled") val friendsOnlyEnabled: Boolean = true,
    @SerializedName("video_rooms_user_can_create_rooms") val userCanCreateRooms: Boolean = true,
    @SerializedName("video_rooms_require_approved_users") val requireApprovedUsers: Boolean = true
)
