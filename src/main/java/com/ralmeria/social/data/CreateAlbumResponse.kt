/*
 * Holds the created album's id and its name, which may be absent.
 */
package com.ralmeria.social.data

data class CreateAlbumResponse(val id: Int, val name: String?)
