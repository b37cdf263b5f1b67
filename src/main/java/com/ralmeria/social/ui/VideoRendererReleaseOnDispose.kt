/*
 * Releases the video renderer held in shared state when the owning effect is disposed.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import org.webrtc.SurfaceViewRenderer

internal class VideoRendererReleaseOnDispose(private val renderer: MutableState<SurfaceViewRenderer?>) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at dispose time, and a null renderer is skipped.
        renderer.value?.release()
    }
}
