package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

/** A group summary. */
data class GroupSummaryDto(
    val id: Int,
    val name: String?,
    @SerializedName("owner_id") val ownerId: Int?,
    @SerializedName("members_count") val membersCount: Int = 0,
    @SerializedName("last_body") val lastBody: String? = null,
    @SerializedName("last_at") val lastAt: String? = null,
    val unread: Int = 0
)
