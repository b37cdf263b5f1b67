/*
 * Carries the video-room configuration as flat switches and numeric limits: which room kinds are
 * allowed, whether recording is on, caps on rooms, participants and session minutes, and who may
 * create rooms.
 */
package com.ralmeria.social.data

data class VideoRoomSettingsRequest(
    val video_rooms_enabled: Boolean,
    val video_rooms_private_enabled: Boolean,
    val video_rooms_public_enabled: Boolean,
    val video_rooms_invite_only_enabled: Boolean,
    val video_rooms_recording_enabled: Boolean,
    val video_rooms_max_concurrent_rooms: Int,
    val video_rooms_max_participants_per_room: Int,
    val video_rooms_max_session_minutes: Int,
    val video_rooms_friends_only_enabled: Boolean,
    val video_rooms_user_can_create_rooms: Boolean,
    val video_rooms_require_approved_users: Boolean,
)
