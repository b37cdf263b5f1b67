package com.ralmeria.social.data

/** Resposta de detalhe de álbum: info + membros/addable + fotos com captions. */
data class AlbumDetailResponse(
    val album: AlbumInfoDto,
    val photos: List<AlbumPhotoDto>,
)
