/*
 * Carries a new album's name and member ids; if no ids are given, an empty list is sent.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class CreateAlbumRequest(
    val name: String,
    @SerializedName("member_ids") val memberIds: List<Int> = emptyList(),
)
