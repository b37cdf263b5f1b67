package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

/**
 * Admin settings payload, holding the upload limit in megabytes, the video room settings and an
 * optional total room count.
 */
data class AdminSettingsResponse(
    @SerializedName("upload_max_mb") val uploadMaxMb: Int,
    @SerializedName("video_rooms") val videoRooms: VideoRoomSettingsDto,
    @SerializedName("rooms_total") val roomsTotal: Int? = 0,
)
