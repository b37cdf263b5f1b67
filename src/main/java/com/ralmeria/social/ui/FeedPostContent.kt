/*
 * Draws one feed post as a card: an author row, the body text, optional media, a reaction picker
 * and a comments button. The caller owns the shared `posts` list and the `editing` slot, so this
 * code never holds its own copy of a post. Edit only fills `editing` for the caller to act on.
 * Delete and react run network calls in the caller's `scope` with `bearer`, and they change
 * `posts` only after the call succeeds.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralmeria.social.data.Api
import com.ralmeria.social.data.PostDto
import com.ralmeria.social.data.ReactRequest
import com.ralmeria.social.ui.components.PostMediaView
import com.ralmeria.social.ui.components.ReactionPicker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.FeedPostContent(
    dto: PostDto,
    onOpenProfile: (Int, String) -> Unit,
    myUserId: Int?,
    scope: CoroutineScope,
    bearer: String,
    editing: MutableState<PostDto?>,
    posts: MutableState<List<PostDto>>,
    onOpenComments: (PostDto) -> Unit,
) {
    Column(Modifier.padding(12.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // If `authorId` is null, the click returns from the lambda and does nothing, while the
            // name still shows "Unknown" or the author.
            Text(
                dto.author ?: "Unknown",
                Modifier
                    .weight(1f)
                    .clickable { onOpenProfile(dto.authorId ?: return@clickable, dto.author.orEmpty()) },
                style = MaterialTheme.typography.titleSmall,
            )
            // Only the post's author gets the edit/delete menu.
            if (dto.authorId != null && dto.authorId == myUserId) {
                // The state is keyed on `dto.id`, so an open menu does not carry over to a
                // different post drawn in this slot.
                var menu by remember(dto.id) { mutableStateOf(false) }
                Box {
                    TextButton({ menu = true }) { Text("…") }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(
                            text = { Text("Edit") },
                            onClick = {
                                menu = false
                                editing.value = dto
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Delete") },
                            onClick = {
                                menu = false
                                scope.launch {
                                    // `runCatching` swallows a failed delete, which leaves the
                                    // list unchanged. On success, every entry with this id is
                                    // filtered out, so the card disappears on the next
                                    // recomposition.
                                    runCatching { Api.service.deletePost(bearer, dto.id) }.onSuccess {
                                        posts.value = posts.value.filterNot { p -> p.id == dto.id }
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(dto.body ?: "")
        // Blank URLs count as no media, so a value of only spaces draws neither the spacer nor the
        // view.
        if (!dto.mediaUrl.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            PostMediaView(dto.mediaUrl, dto.mediaType, dto.thumbnailUrl)
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            ReactionPicker(
                myReaction = dto.myReaction,
                likeCount = dto.likes ?: 0,
                onReact = { reaction ->
                    scope.launch {
                        // The server's response is the source of truth. If the post had 3 likes
                        // and the response says 4 with a new reaction, only the post with this id
                        // is copied with those two fields, and every other field and post stays as
                        // it was.
                        runCatching {
                            Api.service.reactPost(bearer, dto.id, ReactRequest(reaction))
                        }.onSuccess { r ->
                            posts.value = posts.value.map { p ->
                                if (p.id == dto.id) p.copy(likes = r.likes, myReaction = r.myReaction) else p
                            }
                        }
                    }
                },
            )
            TextButton({ onOpenComments(dto) }) {
                // The count comes from the post as loaded, and null shows as 0.
                Text("Comments (${dto.comments ?: 0})")
            }
        }
    }
}
