/*
 * Stand-in for org.webrtc's PeerConnection with its configuration, observer, SDP and ICE types.
 * The served org.webrtc needs Android-only native libraries, which no JVM here loads. Two
 * connections in one JVM meet through the SDP text they exchange: each description names its
 * connection's id in the o= line and lists its tracks as m= sections, and a process-wide registry
 * finds the connection an id names. Setting a remote description hands the remote tracks to
 * onAddTrack; a local description gathers one host candidate (onIceCandidate). Two connections
 * whose descriptions name each other, one of which has added the other's candidate, report
 * CONNECTED; closing one reports DISCONNECTED to the other. As in the real library, the work and
 * every callback run on one signaling thread.
 */
package org.webrtc

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        var bundlePolicy = BundlePolicy.BALANCED
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {}
    }

    private val id = nextId.incrementAndGet()
    private val senders = mutableListOf<Pair<MediaStreamTrack, List<String>>>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var hasPeerCandidate = false
    private var connected = false
    private var closed = false

    init { registry[id] = this }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) = onSignaling { senders.add(track to streamIds); Unit }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        if (closed) observer.onCreateFailure("PeerConnection is closed.")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, describe()))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        if (closed || remote?.type != SessionDescription.Type.OFFER) observer.onCreateFailure("No remote offer to answer.")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, describe()))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        if (closed) return@post observer.onSetFailure("PeerConnection is closed.")
        local = sdp
        observer.onSetSuccess()
        // Gathering starts once a local description is set: one host candidate naming this id.
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:$id 1 udp 2122260223 127.0.0.1 ${9000 + id % 50000} typ host"))
        connectIfPaired()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        if (closed || idIn(sdp.description) == null) return@post observer.onSetFailure("Invalid remote description.")
        remote = sdp
        observer.onSetSuccess()
        for ((kind, msid) in sections(sdp.description)) {
            val track = if (kind == "video") VideoTrack(msid.last()) else AudioTrack(msid.last())
            this.observer.onAddTrack(RtpReceiver(track), arrayOf(MediaStream(msid.first())))
        }
        connectIfPaired()
    }

    /** Fails (false) before a remote description is set, as in the real library. */
    fun addIceCandidate(candidate: IceCandidate): Boolean = onSignaling {
        val from = remote?.let { idIn(it.description) }
        if (closed || from == null) return@onSignaling false
        if (candidate.sdp.removePrefix("candidate:").substringBefore(' ').toLongOrNull() == from) hasPeerCandidate = true
        connectIfPaired()
        true
    }

    fun close() = onSignaling {
        if (closed) return@onSignaling
        closed = true
        registry.remove(id)
        val other = peer()
        if (connected && other != null) post {
            if (!other.closed) {
                other.connected = false
                other.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED)
                other.observer.onConnectionChange(PeerConnectionState.DISCONNECTED)
            }
        }
        connected = false
    }

    private fun describe() = buildString {
        append("v=0\r\no=- $id 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        senders.forEachIndexed { mid, (track, streamIds) ->
            append("m=${track.kind} 9 UDP/TLS/RTP/SAVPF ${if (track.kind == "video") 96 else 111}\r\n")
            append("a=mid:$mid\r\na=msid:${streamIds.firstOrNull() ?: "-"} ${track.id}\r\na=sendrecv\r\n")
        }
    }

    private fun peer(): PeerConnection? = remote?.let { idIn(it.description) }?.let { registry[it] }

    private fun connectIfPaired() {
        val other = peer() ?: return
        if (connected || closed || other.closed || local == null || other.local == null || other.peer() !== this) return
        if (!hasPeerCandidate && !other.hasPeerCandidate) return
        connected = true
        other.connected = true
        for (pc in listOf(this, other)) {
            pc.observer.onIceConnectionChange(IceConnectionState.CONNECTED)
            pc.observer.onConnectionChange(PeerConnectionState.CONNECTED)
        }
    }

    private companion object {
        val nextId = AtomicLong()
        val registry = ConcurrentHashMap<Long, PeerConnection>()
        var signalingThread: Thread? = null
        val signaling = Executors.newSingleThreadExecutor { r ->
            Thread(r, "webrtc-signaling").apply { isDaemon = true; signalingThread = this }
        }

        fun post(task: () -> Unit) = signaling.execute {
            try { task() } catch (e: Exception) { e.printStackTrace() }
        }

        /** Runs [task] on the signaling thread and waits for its result (inline when already there). */
        fun <T> onSignaling(task: () -> T): T =
            if (Thread.currentThread() === signalingThread) task() else signaling.submit(task).get()

        fun idIn(sdp: String): Long? =
            sdp.lineSequence().firstOrNull { it.startsWith("o=") }?.split(' ')?.getOrNull(1)?.toLongOrNull()

        /** Each m= section's kind and its msid (stream id, track id). */
        fun sections(sdp: String): List<Pair<String, List<String>>> {
            val out = mutableListOf<Pair<String, List<String>>>()
            var kind: String? = null
            for (line in sdp.lines().map { it.trim() }) {
                if (line.startsWith("m=")) kind = line.removePrefix("m=").substringBefore(' ')
                if (line.startsWith("a=msid:") && kind != null) out.add(kind to line.removePrefix("a=msid:").split(' '))
            }
            return out
        }
    }
}
