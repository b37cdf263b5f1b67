/*
 * CallScreen's permission gate and controls, and a call between two users, each a
 * WebRtcCall on the org.webrtc stand-in, meeting through the stand-in server's signals.
 */
package com.ralmeria.social.chats

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ralmeria.social.call.WebRtcCall
import com.ralmeria.social.ui.CallScreen
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.VideoTrack

class CallTest : ChatsTestBase() {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private lateinit var bob: String
    private lateinit var carol: String
    private var room = 0

    /**
     * Registers two cameras on Robolectric's CameraManager, "0" facing back and "1" facing front,
     * so call code that looks up a camera by facing finds one. It then signs in Bob and Carol and
     * has Bob start a room (argument 1) whose id both tests use.
     */
    @Before fun phoneWithCameraAndCall() {
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, c)
        }
        bob = login("bob")
        carol = login("carol")
        room = runBlocking { api.startCall("Bearer $bob", 1).id }
    }

    /**
     * Starts a WebRtcCall for the token's user outside any screen, on its own single-thread
     * dispatcher, with the user's id and ICE servers fetched first. Each call to this makes a new
     * executor and scope.
     */
    private fun call(token: String) = runBlocking {
        val me = api.me("Bearer $token").user.id
        val scope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())
        WebRtcCall(app, token, room, me, api.iceServers("Bearer $token").iceServers, scope).apply { start() }
    }

    /**
     * Allows 20 s per wait, twice the base class's 10 s default.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(20_000) { what() }

    @Test fun screenAsksForAccessThenRunsTheControls() {
        var open by mutableStateOf(true)
        show { if (open) CallScreen(bob, room, "Call with Carol", onLeave = { open = false }) }
        // permissionsGranted is still false, so the registry refuses and the screen shows its
        // access text.
        waitFor("Camera and microphone access is needed for calls.")
        // Both are set: the base class's registry answers the request from permissionsGranted, and
        // the shadow grant makes both permissions held by the application.
        permissionsGranted = true
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText("Grant access").performClick()
        waitFor("Connecting…\nWaiting for the other person to join…")
        waitFor("Call with Carol")

        runBlocking { api.joinRoom("Bearer $carol", room) }
        val other = call(carol)
        // Carol's call counts as connected only once it has exactly one remote peer with a video
        // track, which is Bob's screen's call. Only then is the waiting text expected to go.
        until { other.status == "Connected" && other.remotePeers.singleOrNull()?.track is VideoTrack }
        waitGone(shown("Connecting…\nWaiting for the other person to join…"))

        // Mute and Cam off change their labels after a click, which the waits confirm; Flip's
        // effect is not checked.
        rule.onNodeWithText("Mute").performClick()
        waitFor("Unmute")
        rule.onNodeWithText("Cam off").performClick()
        waitFor("Cam on")
        rule.onNodeWithText("Flip").performClick()
        rule.onNodeWithText("End").performClick()
        // End leaves through onLeave, which sets open to false and removes the screen; Carol's
        // call must also drop Bob as a peer.
        until { !open && other.remotePeers.isEmpty() }
        // Leaving reaches the server although the screen (and its scope) has gone.
        until { runBlocking { api.liveState("Bearer $carol", room, 0).participants.none { it.name == "Bob Member" } } }
        other.hangUp()
    }

    @Test fun twoCallsConnectWithEachOthersVideoAndHangUp() {
        runBlocking { api.joinRoom("Bearer $carol", room) }
        val bobs = call(bob)
        val carols = call(carol)
        until {
            listOf(bobs, carols).all { it.status == "Connected" && it.remotePeers.singleOrNull()?.track is VideoTrack }
        }

        // Hanging up clears Bob's localTrack and leaves Carol's call with no remote peers.
        bobs.hangUp()
        until { carols.remotePeers.isEmpty() && bobs.localTrack == null }
        carols.hangUp()
        // The room reaches "ended" only after both calls have hung up.
        until { runBlocking { api.liveState("Bearer $carol", room, 0).status } == "ended" }
    }
}
