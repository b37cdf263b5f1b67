/*
 * Watches one live stream: the stream and its chat so far are fetched once, the video plays in a
 * Media3 ExoPlayer on the stream's playback URL (shown in a PlayerView, as WatchScreen does), and
 * the chat is polled every 3 seconds for messages after the last one held. Once the server accepts
 * a sent message, what came after the last one held before it is fetched. A stream that is not
 * live shows a note instead of the player. onEnd closes the viewer; the player is released when
 * the screen leaves composition.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.LiveChatDto
import com.ralmeria.social.data.LiveStreamDetailDto
import com.ralmeria.social.data.SendLiveMessageRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveViewerScreen(token: String, streamId: Int, user: String, onEnd: () -> Unit) {
    val bearer = "Bearer $token"
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val stream = remember { mutableStateOf<LiveStreamDetailDto?>(null) }
    val loading = remember { mutableStateOf(true) }
    val messages = remember { mutableStateOf<List<LiveChatDto>>(emptyList()) }
    val draft = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }

    val player = remember { ExoPlayer.Builder(ctx).build().apply { playWhenReady = true } }
    DisposableEffect(Unit) {
        onDispose { player.release() }
    }

    // Only messages newer than the last one held are appended, so a poll that overlaps a local
    // send does not show the sent message twice.
    fun append(fresh: List<LiveChatDto>) {
        val last = messages.value.lastOrNull()?.id ?: 0
        messages.value = messages.value + fresh.filter { it.id > last }
    }

    LaunchedEffect(streamId) {
        try {
            val show = Api.service.liveStream(bearer, streamId)
            stream.value = show.stream
            append(show.messages)
        } catch (_: Exception) {
        } finally { loading.value = false }
        // Chat polling, until the screen leaves composition.
        while (true) {
            delay(3000)
            try { append(Api.service.liveMessages(bearer, streamId, messages.value.lastOrNull()?.id ?: 0).messages) } catch (_: Exception) { }
        }
    }

    // The player is switched to the playback URL once the stream is known to be live, from the
    // composition, as WatchScreen switches its media item.
    val live = stream.value?.takeIf { it.isLive }
    LaunchedEffect(live?.playbackUrl) {
        val url = live?.playbackUrl
        if (!url.isNullOrBlank()) {
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
        }
    }

    fun send() {
        val text = draft.value.trim()
        if (text.isEmpty() || sending.value) return
        sending.value = true
        scope.launch {
            try {
                val before = messages.value.lastOrNull()?.id ?: 0
                Api.service.sendLiveMessage(bearer, streamId, SendLiveMessageRequest(text))
                append(Api.service.liveMessages(bearer, streamId, before).messages)
                draft.value = ""
            } catch (_: Exception) {
            } finally { sending.value = false }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stream.value?.user ?: user) },
                navigationIcon = { IconButton(onClick = onEnd) { Icon(Icons.Default.Close, contentDescription = "Close") } },
            )
        },
        bottomBar = {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Say something") },
                    singleLine = true,
                )
                Spacer(Modifier.width(8.dp))
                Button(onClick = { send() }, enabled = !sending.value && draft.value.isNotBlank()) { Text("Send") }
            }
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            val s = stream.value
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black), contentAlignment = Alignment.Center) {
                when {
                    loading.value -> CircularProgressIndicator(color = Color.White)
                    s == null -> Text("Couldn't load this stream.", color = Color.White)
                    s.isLive && !s.playbackUrl.isNullOrBlank() -> AndroidView(
                        factory = { context ->
                            PlayerView(context).apply {
                                this.player = player
                                layoutParams = android.widget.FrameLayout.LayoutParams(
                                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                    else -> Text("${s.user ?: user} is not live right now.", color = Color.White)
                }
            }
            if (!s?.title.isNullOrBlank()) Text(s?.title.orEmpty(), Modifier.padding(12.dp), fontWeight = FontWeight.Bold)
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                items(messages.value) { m ->
                    Text("${m.name.orEmpty()}: ${m.body.orEmpty()}", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
