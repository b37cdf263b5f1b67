/*
 * Draws a post's media: a photo as an image loaded from its URL, a video as its thumbnail with a
 * play button that swaps in a player for that video. The player is made when Play is tapped and
 * released when the view leaves composition.
 */
package com.ralmeria.social.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage

/**
 * A media type starting with "video" is played; anything else is shown as an image.
 */
@Composable
fun PostMediaView(mediaUrl: String, mediaType: String?, thumbnailUrl: String?) {
    if (mediaType?.startsWith("video") != true) {
        AsyncImage(
            model = mediaUrl,
            contentDescription = "Photo",
            modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
            contentScale = ContentScale.Fit,
        )
        return
    }
    var playing by remember(mediaUrl) { mutableStateOf(false) }
    val ctx = LocalContext.current
    Box(
        Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        if (playing) {
            val player = remember(mediaUrl) {
                ExoPlayer.Builder(ctx).build().apply {
                    setMediaItem(MediaItem.fromUri(mediaUrl))
                    prepare()
                    playWhenReady = true
                }
            }
            DisposableEffect(player) { onDispose { player.release() } }
            AndroidView(factory = { PlayerView(it).apply { this.player = player } }, modifier = Modifier.fillMaxSize())
        } else {
            if (!thumbnailUrl.isNullOrBlank()) {
                AsyncImage(model = thumbnailUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Icon(
                Icons.Default.PlayArrow, contentDescription = "Play video", tint = Color.White,
                modifier = Modifier.size(56.dp).clickable { playing = true },
            )
        }
    }
}
