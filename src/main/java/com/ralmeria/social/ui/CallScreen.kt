/*
 * Shows a video call screen for one room. It first makes sure camera and microphone permissions
 * are granted, asking once on entry and offering a retry or a way back. Once access is granted, it
 * fetches ICE servers and the user's own id with the bearer token, builds and starts a WebRtcCall,
 * and keeps it in state. An error message replaces the call if setup fails. While a call exists,
 * it stacks remote video, overlays a mirrored local preview and shows call controls. VideoRenderer
 * hosts each track in a SurfaceViewRenderer and attaches or detaches it as a sink.
 */
package com.ralmeria.social.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.ralmeria.social.call.WebRtcCall
import com.ralmeria.social.data.Api

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

@Composable
fun CallScreen(
    token: String,
    roomId: Int,
    roomTitle: String,
    onLeave: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Both permissions must be granted. If either is missing, the result is false.
    fun hasPerms(): Boolean =
        context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    // Starts from the live permission check, so a user who already granted access skips the
    // request. The launcher callback sets it true only when every returned permission was granted.
    var granted by remember { mutableStateOf(hasPerms()) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { res -> granted = res.values.all { it } }

    // Keyed on Unit, so it runs once when the screen enters composition and asks only if access is
    // still missing.
    LaunchedEffect(Unit) {
        if (!granted) {
            launcher.launch(
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            )
        }
    }

    // Returning early stops composition here, so the call state and setup effect below are not
    // created until access is granted. When granted turns true, they enter composition fresh.
    if (!granted) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Camera and microphone access is needed for calls.", textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            Button(onClick = { launcher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) }) {
                Text("Grant access")
            }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onLeave) { Text("Back") }
        }
        return
    }

    var call by remember { mutableStateOf<WebRtcCall?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs once the permission gate has passed. The two requests run in order, each with the
    // bearer token. If either request or start() throws, call stays null and the error text is set
    // instead. Call is assigned only after start() returns.
    LaunchedEffect(Unit) {
        try {
            val ice = Api.service.iceServers("Bearer $token").iceServers
            val myId = Api.service.me("Bearer $token").user.id
            val c = WebRtcCall(context.applicationContext, token, roomId, myId, ice, scope)
            c.start()
            call = c
        } catch (e: Exception) {
            error = "Couldn't start the call. Check your connection."
        }
    }

    DisposableEffect(Unit) {
        onDispose { call?.hangUp() }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The branch order matters: an error wins over everything, a null call means setup is
        // still running, and only a live call reaches the video layout.
        when {
            error != null -> {
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(error!!, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    OutlinedButton(onClick = onLeave) { Text("Back") }
                }
            }

            call == null -> {
                Text("Starting call…", modifier = Modifier.align(Alignment.Center))
            }

            else -> {
                // Non-null here because the null case was taken by the branch above.
                val active = call!!
                val eglContext = active.eglBase.eglBaseContext

                // With no remote peers, there is no remote video to show, so the room title and
                // the call's status text take its place.
                if (active.remotePeers.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            roomTitle,
                            style = MaterialTheme.typography.titleLarge,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "${active.status}\nWaiting for the other person to join…",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                } else {
                    // Fill the screen with remote tiles, stacked vertically.
                    Column(Modifier.fillMaxSize()) {
                        // Each tile gets weight(1f), so peers share the height equally. For
                        // example, with two peers each tile fills half the screen.
                        active.remotePeers.forEach { peer ->
                            VideoRenderer(
                                track = peer.track,
                                eglContext = eglContext!!,
                                mirror = false,
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth(),
                            )
                        }
                    }
                }

                // Local picture-in-picture.
                VideoRenderer(
                    track = active.localTrack,
                    eglContext = eglContext!!,
                    mirror = true,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(12.dp)
                        .size(width = 108.dp, height = 160.dp)
                        .clip(RoundedCornerShape(12.dp)),
                )

                // The labels read micEnabled and camEnabled at composition, so they show the state
                // as of the last recomposition.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(onClick = { active.toggleMic() }) {
                        Text(if (active.micEnabled) "Mute" else "Unmute")
                    }
                    OutlinedButton(onClick = { active.toggleCam() }) {
                        Text(if (active.camEnabled) "Cam off" else "Cam on")
                    }
                    OutlinedButton(onClick = { active.switchCamera() }) {
                        Text("Flip")
                    }
                    // The call is hung up before onLeave, so the call is ended before the screen
                    // is left.
                    Button(
                        onClick = { active.hangUp(); onLeave() },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
                    ) {
                        Text("End")
                    }
                }
            }
        }
    }
}

/** Hosts a WebRTC [SurfaceViewRenderer] for a single [VideoTrack]. */
@Composable
private fun VideoRenderer(
    track: VideoTrack?,
    eglContext: EglBase.Context,
    mirror: Boolean,
    modifier: Modifier = Modifier,
) {
    // Held in state so the effects below see the view once the factory has created it. Before
    // that, it is null.
    var renderer by remember { mutableStateOf<SurfaceViewRenderer?>(null) }

    // The factory runs when the view is created. init must come before any frame is drawn, and it
    // uses the EGL context shared by all renderers of this call. SCALE_ASPECT_FILL fills the tile
    // and crops any overflow.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                init(eglContext, null)
                setMirror(mirror)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setEnableHardwareScaler(true)
                renderer = this
            }
        },
    )

    // On the first pass the renderer is still null, so no sink is added. After the factory sets
    // it, the effect restarts and attaches the track. When the track changes, onDispose removes
    // the previous pair it captured before the new one is added.
    DisposableEffect(track, renderer) {
        val r = renderer
        val t = track
        if (r != null && t != null) t.addSink(r)
        onDispose {
            if (r != null && t != null) t.removeSink(r)
        }
    }

    // Keyed on Unit, so the renderer is released only when this composable leaves composition, not
    // when the track changes. Clearing the state afterwards stops later code from reaching a
    // released view.
    DisposableEffect(Unit) {
        onDispose {
            renderer?.release()
            renderer = null
        }
    }
}
