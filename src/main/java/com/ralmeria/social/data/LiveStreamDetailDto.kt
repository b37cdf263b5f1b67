/*
 * Describes one stream; unlike LiveStreamDto, it carries isLive and has no startedAt.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

/**
 * isLive defaults to false; playbackUrl and userId may be null.
 */
data class LiveStreamDetailDto(
    val id: Int,
    val user: String?,
    @SerializedName("user_id")
    val userId: Int?,
    val title: String? = null,
    @SerializedName("is_live")
    val isLive: Boolean = false,
    @SerializedName("playback_url")
    val playbackUrl: String?
)
