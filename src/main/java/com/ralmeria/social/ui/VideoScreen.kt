/*
 * Shows a video-call lobby with a form that creates a room through `Api.service` and passes its id
 * and title to `onEnterCall`, plus a list of live rooms loaded once when the screen first appears.
 * All state sits in remembered Compose state, so writes made inside coroutines recompose the
 * screen directly. The startup effect fetches the current user's id before the room list so each
 * row can mark the user's own calls. Load and create failures share a single error message slot.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.CreateRoomRequest
import com.ralmeria.social.data.VideoRoomDto
import kotlinx.coroutines.launch

/** Video calls: start a new call or join a live one.
 * `onEnterCall(roomId, title)` opens the call screen. */
@Composable
fun VideoScreen(token: String, onEnterCall: (Int, String) -> Unit) {
    // Rebuilt on every recomposition from `token`; for example, token "abc" yields "Bearer abc".
    val auth = "Bearer $token"
    val scope = rememberCoroutineScope()
    // The room cards and their actions share these holders; an empty error means none.
    val roomsState = remember { mutableStateOf(emptyList<VideoRoomDto>()) }
    val rooms by roomsState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    var title by remember { mutableStateOf("") }
    var starting by remember { mutableStateOf(false) }
    val myIdState = remember { mutableStateOf<Int?>(null) }
    var myId by myIdState
    val busy = remember { mutableStateOf(false) }

    // Keyed on `Unit`, so it runs once per entry into composition and does not rerun if `token`
    // changes.
    LaunchedEffect(Unit) {
        // A failure here is ignored, leaving `myId` null; the room list is still fetched
        // afterwards.
        try { myId = Api.service.me(auth).user.id } catch (e: Exception) {}
        refresh(auth, roomsState, errorState, loadingState)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Text("Start a call", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = title, onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Title (optional)") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    if (!starting) {
                        // Checking and setting `starting` before launching blocks a second request
                        // from taps that land before recomposition disables the button.
                        starting = true
                        scope.launch {
                            try {
                                // A blank or whitespace-only title is sent as null; for example, "
                                // " trims to "" and `ifEmpty` turns it into null.
                                val t = title.trim()
                                val created = Api.service.createRoom(auth, CreateRoomRequest(t.ifEmpty { null }))
                                // Cleared only after a successful create, so a failed attempt
                                // keeps the typed text.
                                title = ""
                                onEnterCall(created.id, created.title ?: "Call")
                            } catch (e: Exception) {
                                // This message shares the slot with load errors, and nothing on
                                // the create path clears it later.
                                error = "Couldn't start the call."
                            } finally {
                                // Runs after success or failure, re-enabling the button and
                                // restoring its label.
                                starting = false
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !starting,
            ) { Text(if (starting) "Starting…" else "Start new call") }
            Spacer(Modifier.height(4.dp))
            Text(
                "Video uses Cloudflare's relay, so it works even from different homes.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        Divider()

        Text("Live calls you can join", modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.titleSmall)

        // Drawn above the list area, so an error and the room list or spinner can show together.
        error.ifEmpty { null }?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
        }

        when {
            // `loading` is checked first so the initial empty list does not show the "no live
            // calls" text before the first fetch ends.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            rooms.isEmpty() -> Text(
                "No live calls right now. Start one above.",
                modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Tapping a card joins that existing room and enters it through the same callback
                // used after creating one; the owner's card also offers Delete, which ends the room.
                items(rooms) { room ->
                    Card(
                        onClick = JoinCallAction(scope, busy, auth, room, onEnterCall, errorState),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    ) { RoomCardContent(room, scope, auth, myIdState, busy, roomsState, errorState, loadingState)(this) }
                }
            }
        }
    }
}

// Replaces the whole room list on success and clears any earlier error; `loading` drops in
// `finally`, so the spinner ends whether the request succeeds or fails.
internal suspend fun refresh(
    auth: String,
    roomsState: MutableState<List<VideoRoomDto>>,
    errorState: MutableState<String>,
    loadingState: MutableState<Boolean>,
) {
    var rooms by roomsState
    var error by errorState
    var loading by loadingState
    try {
        rooms = Api.service.videoRooms(auth).rooms
        error = ""
    } catch (e: Exception) {
        error = "Couldn't load rooms."
    } finally {
        loading = false
    }
}
