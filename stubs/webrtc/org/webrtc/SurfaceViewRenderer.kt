/*
 * Stand-in for org.webrtc's EglBase, RendererCommon and SurfaceViewRenderer. The served
 * org.webrtc needs Android-only native libraries (EGL through libjingle_peerconnection_so), which
 * no JVM here loads. The renderer is a plain Android SurfaceView; no frames reach it, so its
 * settings change nothing.
 */
package org.webrtc

import android.view.SurfaceView

class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}

    companion object {
        @JvmStatic fun create() = EglBase()
    }
}

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents
}

class SurfaceViewRenderer(context: android.content.Context) : SurfaceView(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}
    fun setMirror(mirror: Boolean) {}
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun setEnableHardwareScaler(enabled: Boolean) {}
    fun release() {}
}
