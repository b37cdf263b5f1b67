/*
 * Gson record for one participant; the JSON key user_id fills userId, while name and role may be
 * null.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class ParticipantDto(
    @SerializedName("user_id") val userId: Int,
    val name: String?,
    val role: String?
)
