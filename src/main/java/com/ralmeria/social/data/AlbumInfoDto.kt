/*
 * One album's id, name, owner and is_owner fields, read from snake_case JSON keys, plus member and
 * addable user lists.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class AlbumInfoDto(
    val id: Int,
    val name: String?,
    @SerializedName("owner_id") val ownerId: Int?,
    @SerializedName("is_owner") val isOwner: Boolean = false,
    val members: List<NamedUserDto> = emptyList(),
    val addable: List<NamedUserDto> = emptyList(),
)
