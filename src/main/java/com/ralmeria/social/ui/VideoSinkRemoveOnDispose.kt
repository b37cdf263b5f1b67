/*
 * Detaches a renderer from a video track when the owning effect is disposed.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.DisposableEffectResult

import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

internal class VideoSinkRemoveOnDispose(private val renderer: SurfaceViewRenderer?, private val track: VideoTrack?) : DisposableEffectResult {
    override fun dispose() {
        // Both are fixed at construction, and removal happens only when neither is null.
        if (renderer != null && track != null) track.removeSink(renderer)
    }
}
