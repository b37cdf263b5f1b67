/*
 * Private helper: a media track counts as video when it is a VideoTrack.
 */
package com.ralmeria.social.call

import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

private fun MediaStreamTrack.isVideo(): Boolean = this is VideoTrack
