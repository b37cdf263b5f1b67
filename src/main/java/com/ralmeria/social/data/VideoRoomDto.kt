/*
 * One video room read from JSON; participants defaults to 0 and isLocked to false in Kotlin
 * constructor calls.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class VideoRoomDto(
    val id: Int,
    val title: String?,
    @SerializedName("owner_id") val ownerId: Int?,
    @SerializedName("owner_name") val ownerName: String?,
    val participants: Int? = 0,
    @SerializedName("is_locked") val isLocked: Boolean = false
)
