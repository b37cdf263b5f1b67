/*
 * Shows one user's stories full screen, one at a time, each image with its caption. The list is
 * fetched once per user id; tapping the story moves to the next one, and tapping the last one, or
 * Close, calls onClose.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.StoryDto

/**
 * Fetches one user's stories whenever userId changes and draws them over a black full-screen box.
 * The box shows a spinner while the list is null, "No stories." when it is empty, and otherwise
 * the image at index with its caption. Tapping the image advances index, and on the last story it
 * calls onClose instead. The row with the name and Close is drawn last, so it lies above the
 * image.
 */
@Composable
fun StoryViewerScreen(token: String, userId: Int, name: String, onClose: () -> Unit) {
    // Null while loading; a failed load shows as an empty list.
    var stories by remember(userId) { mutableStateOf<List<StoryDto>?>(null) }
    // Both stories and index are keyed on userId, so switching users starts again at the first
    // story and shows the spinner while loading.
    var index by remember(userId) { mutableStateOf(0) }
    LaunchedEffect(userId) {
        // Any exception turns into an empty list, so a failed load looks the same as a user with
        // no stories.
        stories = try { Api.service.userStories("Bearer $token", userId).stories } catch (_: Exception) { emptyList() }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val list = stories
        when {
            list == null -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            list.isEmpty() -> Text("No stories.", color = Color.White, modifier = Modifier.align(Alignment.Center))
            else -> {
                // index stays within 0..size-1 because it starts at 0 and the click below
                // increments it only while index < size - 1.
                val story = list[index]
                // With 3 stories, taps move index from 0 to 1 to 2, and a tap on the third calls
                // onClose. The description for the first reads "Story 1 of 3".
                AsyncImage(
                    model = story.url,
                    contentDescription = "Story ${index + 1} of ${list.size}",
                    modifier = Modifier.fillMaxSize().clickable { if (index < list.size - 1) index++ else onClose() },
                    contentScale = ContentScale.Fit,
                )
                // A null or blank caption draws no overlay.
                if (!story.caption.isNullOrBlank()) {
                    Text(
                        story.caption, color = Color.White, style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.align(Alignment.BottomCenter).background(Color.Black.copy(alpha = 0.4f)).padding(24.dp),
                    )
                }
            }
        }
        // Placed after the image in the Box so it sits on top, and its Close button gets taps
        // before the full-screen image click does.
        Row(Modifier.fillMaxWidth().align(Alignment.TopStart).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(name, color = Color.White, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f).padding(start = 8.dp))
            TextButton(onClick = onClose) { Text("Close", color = Color.White) }
        }
    }
}
