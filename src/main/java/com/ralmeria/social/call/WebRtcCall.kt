/*
 * Runs a multi-party video call in which every remote participant gets its own WebRTC peer
 * connection, with signaling carried by the backend API rather than a socket. start() builds the
 * connection factory and the local camera and microphone tracks, then launches coroutines for
 * polling, heartbeats and the initial announcement. Each poll yields the participant list and new
 * signals, which are routed to the offer, answer, ICE and leave handlers. Those handlers create or
 * look up a RemotePeer and bridge the callback-based SDP calls into suspend functions. The public
 * Compose state (status, preview track, peer list, toggles) is what the UI observes, and hangUp()
 * stops the loops and releases all media.
 */
package com.ralmeria.social.call

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.IceServerDto
import com.ralmeria.social.data.SendSignalRequest
import com.ralmeria.social.data.SignalDto
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Lightweight WebRTC mesh over the backend signaling poll.
 *
 * Pragmatic mesh (each peer connects to every other peer). Perfect-negotiation
 * glare is avoided by a deterministic rule: the participant with the LOWER
 * numeric user id initiates the offer for each pair. The higher-id side only
 * answers, so there is exactly one offer per pair and no collision. Signaling
 * is polled about every 2s.
 */
class WebRtcCall(
    private val context: Context,
    private val token: String,
    private val roomId: Int,
    private val myUserId: Int,
    private val iceServersDto: List<IceServerDto>,
    private val scope: CoroutineScope
) {
    /**
     * Built once and passed as the authorization argument of every Api.service call below.
     */
    private val bearer = "Bearer $token"

    // ── Public observable state for the UI ─────────────────────────────────
    val eglBase: EglBase = EglBase.create()
    /**
     * Compose snapshot state, so assigning it from any handler recomposes the UI reading it; it
     * moves from "Starting…" to "Connecting…" to "Connected", or to an error or end message.
     */
    var status by mutableStateOf("Starting…")
    var localTrack by mutableStateOf<VideoTrack?>(null)
    /**
     * Snapshot list of connected peers; peerFor() searches it, so it is also the only registry
     * deciding whether a user already has a connection.
     */
    val remotePeers = mutableStateListOf<RemotePeer>()
    var micEnabled by mutableStateOf(true)
    var camEnabled by mutableStateOf(true)

    // ── Internals ──────────────────────────────────────────────────────────
    private lateinit var factory: PeerConnectionFactory
    /**
     * The local media handles are kept so dispose() can release them; they stay null when no
     * camera is found.
     */
    private var localAudioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceHelper: SurfaceTextureHelper? = null

    /**
     * Gates both pollLoop and heartbeatLoop and makes start() run only once; hangUp() and a
     * non-active room state set it back to false.
     */
    private var running = false
    /**
     * Cursor sent to liveState so each poll returns only signals after it.
     */
    private var lastSignalId = 0
    private val rtcIceServers: List<PeerConnection.IceServer> =
        iceServersDto.map {
            // Null username or credential from the server becomes an empty string.
            PeerConnection.IceServer.builder(it.urls)
                .setUsername(it.username ?: "")
                .setPassword(it.credential ?: "")
                .createIceServer()
        }

    fun start() {
        // Order matters: initFactory() must run before startLocalMedia(), which uses factory, and
        // local tracks must exist before any peer is created so createPeer can attach them.
        if (running) return
        running = true
        initFactory()
        startLocalMedia()
        // Announce presence; peers (lower id first) will offer.
        scope.launch { sendSignal("ready", null, mapOf("message" to "ready")) }
        scope.launch { pollLoop() }
        scope.launch { heartbeatLoop() }
        status = "Connecting…"
    }

    private fun initFactory() {
        // The global initialize must precede building any PeerConnectionFactory.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions()
        )
        val enc = DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
        val dec = DefaultVideoDecoderFactory(eglBase.eglBaseContext)
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(enc)
            .setVideoDecoderFactory(dec)
            .createPeerConnectionFactory()
    }

    private fun startLocalMedia() {
        val cameraEnumerator = Camera2Enumerator(context)
        // Prefers a front-facing camera and falls back to the first device listed.
        val deviceName = cameraEnumerator.deviceNames.firstOrNull { cameraEnumerator.isFrontFacing(it) }
            ?: cameraEnumerator.deviceNames.firstOrNull()
        // Returning here also skips creating the audio track, so with no camera the peers are
        // built without any local tracks.
        if (deviceName == null) { status = "No camera found."; return }
        val capturer = cameraEnumerator.createCapturer(deviceName, null)
        videoCapturer = capturer
        videoSource = factory.createVideoSource(capturer.isScreencast)
        surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
        // videoSource was assigned just above, so the non-null assertion holds; the capturer feeds
        // frames into that source through the helper's capture thread.
        capturer.initialize(surfaceHelper, context, videoSource!!.capturerObserver)
        capturer.startCapture(1280, 720, 30)
        localVideoTrack = factory.createVideoTrack("video0", videoSource).apply { setEnabled(true) }
        val audioSource = factory.createAudioSource(MediaConstraints())
        localAudioTrack = factory.createAudioTrack("audio0", audioSource).apply { setEnabled(true) }
        // Exposes the camera track to the UI for the local preview.
        localTrack = localVideoTrack
    }

    // ── Signaling poll loop ────────────────────────────────────────────────
    private suspend fun pollLoop() {
        while (running) {
            try {
                val state = Api.service.liveState(bearer, roomId, lastSignalId)
                // A non-active room clears running, which also ends heartbeatLoop on its next
                // check.
                if (state.status != "active") { status = "Call ended."; running = false; break }
                // Offer to newly-seen participants this side initiates for.
                syncParticipants(state.participants.map { it.userId to (it.name ?: "User ${it.userId}") })
                for (sig in state.signals) {
                    // maxOf keeps the cursor from moving backwards; with cursor 10 and signals 11
                    // and 12, it ends at 12, and it advances before handling so a signal whose
                    // handler throws is not fetched again.
                    lastSignalId = maxOf(lastSignalId, sig.id)
                    handleSignal(sig)
                }
            } catch (_: Exception) {
                // transient network error — keep polling
            }
            // The 2s wait runs after both successful and failed polls, so errors do not cause a
            // tight retry loop.
            delay(2000)
        }
    }

    private suspend fun heartbeatLoop() {
        while (running) {
            // Failures are ignored; the heartbeat repeats every 15s for as long as running is
            // true.
            try { Api.service.heartbeat(bearer, roomId) } catch (_: Exception) {}
            delay(15000)
        }
    }

    private fun syncParticipants(others: List<Pair<Int, String>>) {
        for ((uid, name) in others) {
            if (uid == myUserId) continue
            // Users who already have a peer are skipped, so repeated polls listing the same
            // participants create no duplicate connections.
            if (peerFor(uid) != null) continue
            // Only the lower-id side offers.
            val iAmInitiator = myUserId < uid
            if (iAmInitiator) {
                // When this side has the higher id, nothing is created here; the peer appears
                // later through handleOffer or handleIce.
                scope.launch { createPeer(uid, name, makeOffer = true) }
            }
        }
    }

    private suspend fun handleSignal(sig: SignalDto) {
        when (sig.type) {
            "ready" -> {
                // Someone new joined; if we should be the initiator, offer to them.
                if (myUserId < sig.fromUserId && peerFor(sig.fromUserId) == null) {
                    // Same initiator rule as syncParticipants, applied to a "ready" signal so a
                    // new joiner is offered to even before appearing in the participant list.
                    createPeer(sig.fromUserId, "User ${sig.fromUserId}", makeOffer = true)
                }
            }
            "offer" -> handleOffer(sig)
            "answer" -> handleAnswer(sig)
            "ice" -> handleIce(sig)
            "leave" -> removePeer(sig.fromUserId)
        }
    }

    // ── Peer lifecycle ─────────────────────────────────────────────────────
    private fun peerFor(userId: Int) = remotePeers.firstOrNull { it.userId == userId }

    /**
     * Returns the existing peer when one is registered, so every handler can call this to look up
     * a user or create them; it returns null only when the factory fails to create the connection.
     */
    private suspend fun createPeer(userId: Int, name: String, makeOffer: Boolean): RemotePeer? {
        peerFor(userId)?.let { return it }
        val peer = RemotePeer(userId, name)
        val rtcConfig = PeerConnection.RTCConfiguration(rtcIceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        }
        val pc = factory.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                // Each locally gathered candidate is sent only to this peer's user, from a
                // coroutine because the observer callback cannot suspend.
                scope.launch {
                    sendSignal("ice", userId, mapOf(
                        "candidate" to mapOf(
                            "candidate" to candidate.sdp,
                            "sdpMid" to candidate.sdpMid,
                            "sdpMLineIndex" to candidate.sdpMLineIndex
                        )
                    ))
                }
            }
            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                val track = receiver.track()
                // Only video tracks are stored on the peer for rendering; audio tracks are not
                // kept here.
                if (track is VideoTrack) {
                    track.setEnabled(true)
                    peer.track = track
                }
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                when (newState) {
                    // CONNECTED updates the single call-wide status, and any failed, closed or
                    // disconnected state removes the peer and closes its connection.
                    PeerConnection.PeerConnectionState.CONNECTED -> status = "Connected"
                    PeerConnection.PeerConnectionState.FAILED,
                    PeerConnection.PeerConnectionState.CLOSED,
                    PeerConnection.PeerConnectionState.DISCONNECTED -> removePeer(userId)
                    else -> {}
                }
            }
            // Unused callbacks
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(e: Array<out IceCandidate>) {}
            override fun onAddStream(s: MediaStream) {}
            override fun onRemoveStream(s: MediaStream) {}
            override fun onDataChannel(d: DataChannel) {}
            override fun onRenegotiationNeeded() {}
        }) ?: return null
        peer.pc = pc
        // Add local tracks
        val streamIds = listOf("stream0")
        // Tracks are added before the offer is created so the SDP includes them; both share one
        // stream id.
        localVideoTrack?.let { pc.addTrack(it, streamIds) }
        localAudioTrack?.let { pc.addTrack(it, streamIds) }
        // The peer is registered before the offer goes out, so the answer and ICE signals from
        // this user find it through peerFor.
        remotePeers.add(peer)
        if (makeOffer) {
            // If offer creation fails, the peer stays registered without an offer having been
            // sent.
            val offer = createOfferSdp(pc) ?: return peer
            setLocal(pc, offer)
            sendSignal("offer", userId, mapOf("sdp" to offer.description, "type" to "offer"))
        }
        return peer
    }

    private suspend fun handleOffer(sig: SignalDto) {
        val from = sig.fromUserId
        // An offer without an sdp string is ignored before any peer is created.
        val sdpObj = sig.payload?.get("sdp")?.asString ?: return
        val peer = createPeer(from, "User $from", makeOffer = false) ?: return
        val pc = peer.pc ?: return
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdpObj)
        setRemote(pc, offer)
        // remoteReady is set only after the remote description is applied, because candidates
        // added earlier would have no remote description to attach to.
        peer.remoteReady = true
        flushCandidates(peer)
        // The answer goes only to the offering user.
        val answer = createAnswerSdp(pc) ?: return
        setLocal(pc, answer)
        sendSignal("answer", from, mapOf("sdp" to answer.description, "type" to "answer"))
    }

    private suspend fun handleAnswer(sig: SignalDto) {
        // An answer from a user with no registered peer is ignored.
        val peer = peerFor(sig.fromUserId) ?: return
        val pc = peer.pc ?: return
        val sdpObj = sig.payload?.get("sdp")?.asString ?: return
        setRemote(pc, SessionDescription(SessionDescription.Type.ANSWER, sdpObj))
        peer.remoteReady = true
        flushCandidates(peer)
    }

    private suspend fun handleIce(sig: SignalDto) {
        val cand = sig.payload?.getAsJsonObject("candidate") ?: return
        val sdp = cand.get("candidate")?.asString ?: return
        // A JSON null sdpMid becomes null, while a null or missing sdpMLineIndex becomes 0.
        val mid = cand.get("sdpMid")?.let { if (it.isJsonNull) null else it.asString }
        val mline = cand.get("sdpMLineIndex")?.let { if (it.isJsonNull) 0 else it.asInt } ?: 0
        val ice = IceCandidate(mid, mline, sdp)
        // A candidate that arrives before its offer creates a non-offering peer so it can be
        // buffered; for example, ICE from user 7 followed by an offer from user 7 ends up in one
        // peer, whose pending candidates are applied in handleOffer.
        val peer = peerFor(sig.fromUserId) ?: createPeer(sig.fromUserId, "User ${sig.fromUserId}", false) ?: return
        if (peer.remoteReady) peer.pc?.addIceCandidate(ice) else peer.pendingCandidates.add(ice)
    }

    private fun flushCandidates(peer: RemotePeer) {
        val pc = peer.pc ?: return
        // Applies buffered candidates in arrival order and then empties the buffer so they are not
        // added twice.
        for (c in peer.pendingCandidates) pc.addIceCandidate(c)
        peer.pendingCandidates.clear()
    }

    private fun removePeer(userId: Int) {
        val peer = peerFor(userId) ?: return
        // Close errors are swallowed so the peer is always dropped from the list and the UI.
        try { peer.pc?.close() } catch (_: Exception) {}
        remotePeers.remove(peer)
    }

    // ── Controls ───────────────────────────────────────────────────────────
    fun toggleMic() {
        // The flag flips even when there is no audio track, so the UI state can change with no
        // effect on media.
        micEnabled = !micEnabled
        localAudioTrack?.setEnabled(micEnabled)
    }

    fun toggleCam() {
        camEnabled = !camEnabled
        localVideoTrack?.setEnabled(camEnabled)
    }

    /**
     * Has an effect only when the capturer is a CameraVideoCapturer; the null handler means the
     * outcome is not reported.
     */
    fun switchCamera() {
        (videoCapturer as? CameraVideoCapturer)?.switchCamera(null)
    }

    fun hangUp() {
        // Both loops stop at their next check of running.
        running = false
        // The leave signal and the leaveRoom call run in a coroutine, while dispose() runs
        // immediately without waiting for them; NonCancellable lets them finish after the
        // screen that owns scope has left.
        scope.launch(NonCancellable) {
            try { sendSignal("leave", null, mapOf("message" to "leave")) } catch (_: Exception) {}
            try { Api.service.leaveRoom(bearer, roomId) } catch (_: Exception) {}
        }
        dispose()
    }

    private fun dispose() {
        // Iterates a copy because the list is cleared right after closing every connection.
        for (p in remotePeers.toList()) { try { p.pc?.close() } catch (_: Exception) {} }
        remotePeers.clear()
        // Capture is stopped before the capturer, source and helper are disposed.
        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        videoCapturer?.dispose()
        videoSource?.dispose()
        surfaceHelper?.dispose()
        localTrack = null
    }

    // ── SDP helpers (coroutine-friendly) ───────────────────────────────────
    private suspend fun createOfferSdp(pc: PeerConnection): SessionDescription? =
        suspendSdp { observer -> pc.createOffer(observer, MediaConstraints()) }

    private suspend fun createAnswerSdp(pc: PeerConnection): SessionDescription? =
        suspendSdp { observer -> pc.createAnswer(observer, MediaConstraints()) }

    private suspend fun setLocal(pc: PeerConnection, sdp: SessionDescription): Boolean =
        suspendSet { observer -> pc.setLocalDescription(observer, sdp) }

    private suspend fun setRemote(pc: PeerConnection, sdp: SessionDescription): Boolean =
        suspendSet { observer -> pc.setRemoteDescription(observer, sdp) }

    /**
     * Resumes with the created description or with null on failure; the set callbacks are left
     * empty because only createOffer and createAnswer are passed in.
     */
    private suspend fun suspendSdp(action: (SdpObserver) -> Unit): SessionDescription? =
        suspendCancellableCoroutine { cont ->
            action(object : SdpObserver {
                // The isActive check keeps a callback from resuming a continuation that was
                // cancelled or already resumed.
                override fun onCreateSuccess(desc: SessionDescription) { if (cont.isActive) cont.resume(desc) }
                override fun onSetSuccess() {}
                override fun onCreateFailure(e: String?) { if (cont.isActive) cont.resume(null) }
                override fun onSetFailure(e: String?) {}
            })
        }

    /**
     * Resumes true when the description is applied and false when it is rejected; callers here
     * ignore the result.
     */
    private suspend fun suspendSet(action: (SdpObserver) -> Unit): Boolean =
        suspendCancellableCoroutine { cont ->
            action(object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription) {}
                override fun onSetSuccess() { if (cont.isActive) cont.resume(true) }
                override fun onCreateFailure(e: String?) {}
                override fun onSetFailure(e: String?) { if (cont.isActive) cont.resume(false) }
            })
        }

    /**
     * Every exception is swallowed, so callers continue whether or not the signal was delivered;
     * "ready" and "leave" pass a null toUserId because they are not addressed to a single peer.
     */
    private suspend fun sendSignal(type: String, toUserId: Int?, payload: Map<String, Any?>) {
        try {
            Api.service.sendSignal(
                bearer, roomId,
                SendSignalRequest(type = type, to_user_id = toUserId, payload = payload)
            )
        } catch (_: Exception) {
            // best effort
        }
    }
}

/*
 * Private helper: a media track counts as video when it is a VideoTrack.
 */
private fun MediaStreamTrack.isVideo(): Boolean = this is VideoTrack
