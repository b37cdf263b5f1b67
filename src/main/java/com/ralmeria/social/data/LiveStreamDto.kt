/*
 * Describes one stream in a listing; SerializedName maps user_id, started_at and playback_url to
 * camelCase fields.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class LiveStreamDto(
    val id: Int,
    val user: String?,
    @SerializedName("user_id")
    val userId: Int?,
    val title: String? = null,
    @SerializedName("started_at")
    val startedAt: String? = null,
    @SerializedName("playback_url")
    val playbackUrl: String?
)
