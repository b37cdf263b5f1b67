/*
 * Stand-in for org.webrtc's tracks, sources, streams and receivers. The served org.webrtc needs
 * Android-only native libraries, which no JVM here loads; these plain classes carry no media,
 * only the ids and kinds that the stand-in PeerConnection writes into its SDP text and the
 * enabled flag and sinks the app sets.
 */
package org.webrtc

open class MediaStreamTrack internal constructor(internal val id: String, internal val kind: String) {
    @Volatile internal var enabled = true

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }
}

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = mutableSetOf<VideoSink>()

    fun addSink(sink: VideoSink) { sinks.add(sink) }
    fun removeSink(sink: VideoSink) { sinks.remove(sink) }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

/** Something that shows a video track's frames (SurfaceViewRenderer). */
interface VideoSink

/** Where a capturer delivers its frames (the video source). */
interface CapturerObserver

class VideoSource internal constructor(val isScreencast: Boolean) {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
    fun dispose() {}
}

class AudioSource internal constructor()

class MediaStream internal constructor(val id: String)

class DataChannel internal constructor()

class RtpReceiver internal constructor(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}
