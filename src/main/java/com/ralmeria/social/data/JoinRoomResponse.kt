/*
 * Result of joining a room: ok defaults true, others null.
 */
package com.ralmeria.social.data

data class JoinRoomResponse(
    val ok: Boolean = true,
    val id: Int? = null,
    val title: String? = null,
    val message: String? = null
)
