/*
 * Draws one video-room card with a title and host/participant summary on the left, and on the
 * right a "Join" label that, for the room's owner only, follows a Delete button. An instance is
 * invoked with the card's ColumnScope from inside the card's content. The shared busy, rooms, error and loading states go to the click handler, and busy
 * also disables the button while true.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.VideoRoomDto
import kotlinx.coroutines.CoroutineScope

internal class RoomCardContent(
  private val room: VideoRoomDto,
  private val scope: CoroutineScope,
  private val bearer: String,
  private val myId: MutableState<Int?>,
  private val busy: MutableState<Boolean>,
  private val rooms: MutableState<List<VideoRoomDto>>,
  private val error: MutableState<String>,
  private val loading: MutableState<Boolean>
) {

  @Composable
  operator fun invoke(cardScope: ColumnScope) {
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
      Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
        // Null fields fall back to placeholders; for example, a null participants count shows as
        // "0 in call".
        Text(room.title ?: "Call", style = MaterialTheme.typography.titleMedium)
        val name = room.ownerName ?: "Unknown"
        Text("Host: $name \u2022 ${room.participants ?: 0} in call", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
      }
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Only the room's owner gets the delete button
        val isMine = (myId.value != null) && (room.ownerId == myId.value)
        // The null check on myId matters because, without it, an unknown user id and a room with a
        // null ownerId would compare equal and show Delete.
        if (isMine) {
          // The handler is rebuilt only when scope, bearer or room change, and the state holders
          // are passed by reference rather than used as keys.
          val onDelete = remember(scope, bearer, room) {
            EndCallAction(scope, busy, bearer, room, rooms, error, loading)
          }
          OutlinedButton(
                                                    onClick = onDelete,
                                                    enabled = !busy.value,
                                                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFD32F2F))
                                                ) { Text("Delete") }
          // The gap exists only alongside the button, so Join sits flush when the button is
          // absent.
          Spacer(Modifier.width(8.dp))
        }
        Text("Join", color = MaterialTheme.colorScheme.primary)
      }
    }
  }
}
