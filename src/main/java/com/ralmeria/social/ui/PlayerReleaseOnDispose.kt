/*
 * Releases the given ExoPlayer, fixed at construction, when the owning effect is disposed.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class PlayerReleaseOnDispose(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
