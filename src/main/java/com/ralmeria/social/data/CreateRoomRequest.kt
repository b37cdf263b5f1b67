/*
 * Request body for a new video room; a null title lets the server name it.
 */
package com.ralmeria.social.data

data class CreateRoomRequest(
    val title: String?,
)
