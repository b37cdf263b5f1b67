package com.ralmeria.social.data

/** Resposta com a lista de álbuns. */
data class AlbumsResponse(val albums: List<AlbumSummaryDto>)
