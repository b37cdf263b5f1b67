/*
 * Shows a list of live streams that refreshes itself by polling the API with the caller's token,
 * and passes a tapped stream's id and its user's name back through a callback. One effect coroutine
 * fetches the list in a loop and writes into two remembered state values, the stream list and a
 * loading flag. The Scaffold body reads those values on each recomposition and shows one of three
 * views: a spinner, an empty-state message, or the stream rows.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.LiveStreamDto
import kotlinx.coroutines.delay

/**
 * Material3 TopAppBar needs the experimental opt-in; navigation is left to the caller through
 * onOpenLive and onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveScreen(token: String, onOpenLive: (livestreamId: Int, user: String) -> Unit, onBack: () -> Unit) {
    val bearer   = "Bearer $token"
    // Remembered so that the fetched list survives the recompositions the polling loop itself
    // triggers.
    var streams  by remember { mutableStateOf(listOf<LiveStreamDto>()) }
    // Starts true so the spinner shows before the first fetch returns.
    var loading  by remember { mutableStateOf(true) }

    // Poll for new streams every 8 seconds
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so the loop starts once, keeps the bearer from the first
        // composition, and stops only when the screen leaves composition and its coroutine is
        // cancelled.
        while (true) {
            // Any failure is ignored and the previous list stays on screen; finally clears loading
            // after the first attempt, whether it succeeded or not, so a failed first fetch shows
            // the empty message instead of a spinner forever.
            try { streams = Api.service.liveStreams(bearer).streams } catch (_: Exception) {} finally { loading = false }
            delay(8_000)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Live Now") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.Close, null) } }
            )
        }
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // The order of the branches matters: a non-empty list always wins, so later polls
            // never bring the spinner back.
            when {
                loading && streams.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                // Reached once loading is false and the last successful fetch, if any, returned no
                // streams.
                streams.isEmpty() -> Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("No one is live right now.")
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Go live from a computer with OBS or TikTok Studio\n(Go Live page on the website).",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Each row rebuilds from the latest list on every poll, because streams is
                    // replaced as a whole.
                    items(streams) { s ->
                        ListItem(
                            headlineContent   = { Text(s.user.orEmpty(), fontWeight = FontWeight.Bold) },
                            supportingContent = { if (!s.title.isNullOrBlank()) Text(s.title) },
                            leadingContent    = {
                                Box(
                                    modifier = Modifier
                                        .size(44.dp)
                                        .clip(CircleShape)
                                        .background(Color(0xFFEE1D52)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // take(1) on a blank display name yields an empty string,
                                    // which leaves the avatar circle with no letter.
                                    Text(
                                        text       = s.user.orEmpty().take(1).uppercase(),
                                        color      = Color.White,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            },
                            trailingContent = {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(Color(0xFFEE1D52))
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                ) {
                                    Text("LIVE", color = Color.White,
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Bold)
                                }
                            },
                            modifier = Modifier.clickable {
                                // The stream's id is passed as the livestreamId argument, together
                                // with its user's name.
                                onOpenLive(s.id, s.user.orEmpty())
                            }
                        )
                        // A divider follows every row, including the last one.
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
