/*
 * One chat message; the created_at JSON key maps to createdAt.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class LiveChatDto(
    val id: Int,
    val body: String?,
    val name: String?,
    @SerializedName("created_at")
    val createdAt: String? = null
)
