/*
 * Holds the created room's id and its title, which may be absent.
 */
package com.ralmeria.social.data

data class CreateRoomResponse(val id: Int, val title: String?)
