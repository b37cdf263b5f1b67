package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

/** Full group detail with members and the users you can still add. */
data class GroupInfoDto(
    val id: Int,
    val name: String?,
    @SerializedName("owner_id") val ownerId: Int?,
    @SerializedName("is_owner") val isOwner: Boolean = false,
    val members: List<NamedUserDto> = emptyList(),
    val addable: List<NamedUserDto> = emptyList()
)
