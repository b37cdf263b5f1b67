/*
 * Describes one notification by id, with optional title, body, url and creation timestamp.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class NotificationDto(
    val id: Int,
    val title: String?,
    val body: String?,
    val url: String?,
    @SerializedName("created_at") val createdAt: String?
)
