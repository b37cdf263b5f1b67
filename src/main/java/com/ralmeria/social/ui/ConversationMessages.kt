/*
 * The two ways ConversationScreen draws one message. MediaMessage shows a photo (loaded from its
 * media URL) or a voice note's label, with the message text under it when there is any.
 * RecentMessageBubble shows a text message in a bubble on the sender's side, the user's own on
 * the right; a non-null onLongPress makes the bubble open the caller's menu on a long press.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ralmeria.social.data.MessageDto

@Composable
internal fun MediaMessage(m: MessageDto) {
    Column(Modifier.widthIn(max = 260.dp)) {
        if (m.mediaType == "image" && !m.mediaUrl.isNullOrEmpty()) {
            AsyncImage(
                model = m.mediaUrl,
                contentDescription = "Photo",
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(220.dp).clip(RoundedCornerShape(12.dp)),
            )
        } else if (m.mediaType == "voice_note") {
            Text("🎤 Voice note", style = MaterialTheme.typography.labelLarge)
        }
        if (!m.body.isNullOrBlank()) Text(m.body, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
internal fun RecentMessageBubble(m: MessageDto, onLongPress: (() -> Unit)?) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (m.mine) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (m.mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier
                .widthIn(max = 280.dp)
                .then(
                    if (onLongPress != null) Modifier.pointerInput(m.id) { detectTapGestures(onLongPress = { onLongPress() }) }
                    else Modifier
                ),
        ) {
            Text(m.body ?: "", modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
        }
    }
}
