/*
 * Per-participant call state: name and track are Compose state, so UI reading them recomposes on
 * change, while connection fields stay internal to the package.
 */
package com.ralmeria.social.call

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

// A remote call participant: its own PeerConnection plus the video track the UI renders.
class RemotePeer(val userId: Int, name: String) {
    var name: String by mutableStateOf(name)
    /**
     * Null until a remote video track is assigned.
     */
    var track: VideoTrack? by mutableStateOf(null)
    internal var pc: PeerConnection? = null
    internal var remoteReady = false
    internal val pendingCandidates = mutableListOf<IceCandidate>()
}
