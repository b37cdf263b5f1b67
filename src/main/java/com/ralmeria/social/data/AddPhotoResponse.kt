/*
 * Response wrapper carrying the one album photo returned after adding it.
 */
package com.ralmeria.social.data

data class AddPhotoResponse(val photo: AlbumPhotoDto)
