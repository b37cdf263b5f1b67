/*
 * Stand-in for org.webrtc's PeerConnectionFactory, its initialization options, the default codec
 * factories and MediaConstraints. The served org.webrtc needs Android-only native libraries
 * (libjingle_peerconnection_so), which no JVM here loads, so this plain Kotlin version carries
 * only what call/WebRtcCall uses. As in the real one, initialize must come before builder().
 */
package org.webrtc

import android.content.Context

class MediaConstraints

class DefaultVideoEncoderFactory(
    eglContext: EglBase.Context?,
    enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean,
)

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?)

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor(val applicationContext: Context) {
        class Builder internal constructor(private val applicationContext: Context) {
            fun createInitializationOptions() = InitializationOptions(applicationContext)
        }

        companion object {
            @JvmStatic fun builder(applicationContext: Context) = Builder(applicationContext)
        }
    }

    class Builder internal constructor() {
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    fun createVideoSource(isScreencast: Boolean) = VideoSource(isScreencast)
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)

    fun createPeerConnection(
        rtcConfig: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? = PeerConnection(observer)

    companion object {
        @Volatile private var initialized = false

        @JvmStatic fun initialize(options: InitializationOptions) { initialized = true }
        @JvmStatic fun builder() = Builder()
    }
}
