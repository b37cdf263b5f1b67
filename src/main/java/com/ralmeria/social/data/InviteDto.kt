package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

/** An invite code. */
data class InviteDto(
    val id: Int,
    val code: String,
    @SerializedName("used_by") val usedBy: Int? = null,
    @SerializedName("used_at") val usedAt: String? = null,
    @SerializedName("created_at") val createdAt: String?
)
