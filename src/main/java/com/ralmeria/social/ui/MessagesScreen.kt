/*
 * Shows the user's one-to-one conversations, fetched once with the bearer token each time the
 * Chats tab enters composition: a spinner while loading, an empty-state message, or a list whose
 * rows show the other person's name, the last message and its time. Tapping a row hands the
 * conversation's id and the other person's name to onOpenChat.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.ConversationDto

/**
 * Loads the conversation list once each time the screen enters composition and draws one of four
 * states in a full-size box: a spinner while loading, an error text if the request threw, an
 * empty-state hint, or a scrolling list. loading is cleared in finally, so the spinner goes away
 * whether the fetch succeeds or fails. error is checked before emptiness, so a failed load never
 * shows the hint. Each row passes the conversation id and the displayed name to onOpenChat.
 */
@Composable
fun MessagesScreen(token: String, onOpenChat: (Int, String) -> Unit) {
    val bearer = "Bearer $token"
    var conversations by remember { mutableStateOf<List<ConversationDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so recomposition does not fetch again; only a new entry into composition
    // does.
    LaunchedEffect(Unit) {
        try {
            conversations = Api.service.conversations(bearer).conversations
        } catch (_: Exception) {
            error = "Couldn't load your chats."
        } finally {
            loading = false
        }
    }

    Box(Modifier.fillMaxSize()) {
        when {
            loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            // The !! holds because this branch is taken only when error is non-null.
            error != null -> Text(error!!, modifier = Modifier.align(Alignment.Center))
            conversations.isEmpty() -> Text("No chats yet. Tap the pen to start one.", modifier = Modifier.align(Alignment.Center))
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Conversation ids are the item keys, so they must be unique in the list; Compose
                // rejects duplicate keys.
                items(conversations, key = { it.id }) { c ->
                    val name = c.otherName ?: "Someone"
                    // The same fallback name is shown and passed to onOpenChat, so the chat screen
                    // gets "Someone" when the server sends no name.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onOpenChat(c.id, name) }
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Row {
                            // The weighted name takes the free width, which pushes the
                            // last-message time to the right edge of the row.
                            Text(name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                            c.lastAt?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                        }
                        // A missing last message shows as an empty line, and a long one is cut to
                        // one line with an ellipsis.
                        Text(
                            c.lastBody ?: "",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
