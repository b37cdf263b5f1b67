/*
 * Renders one feed post as a card with an author row and follow toggle, the body text, optional
 * media, reaction counts and a comments button. Tapping follow starts a coroutine on the caller's
 * scope that calls the follow API with the caller's bearer value. The server's reply is written
 * into the shared posts state, which redraws the card. Opening comments is left to the caller
 * through onOpenComments.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.PostDto
import com.ralmeria.social.ui.components.PostMediaView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DiscoverPostCard(
    dto: PostDto,
    scope: CoroutineScope,
    bearer: String,
    posts: MutableState<List<PostDto>>,
    onOpenComments: (PostDto) -> Unit
) {
    // Toggles following of the post's author and writes the result back into the feed list
    val onFollow: () -> Unit =
        remember(scope, bearer, posts, dto) {
            {
                // The lambda is remembered with scope, bearer, posts and dto as keys. An updated
                // dto therefore yields a new lambda that reads the fresh authorIsFollowing.
                scope.launch {
                    // runCatching absorbs any thrown failure. On failure the list is left
                    // untouched, so the button keeps its old state and no error is shown.
                    runCatching {
                        // The server toggles: true unfollows and false follows, and the button is
                        // hidden when the flag is null.
                        Api.service.toggleFollow(bearer, dto.authorId!!)
                    }
                        .onSuccess {
                            // Every post by this author gets the new follow flag.
                            posts.value = posts.value.map { p ->
                                if (p.authorId == dto.authorId) {
                                    p.copy(
                                        authorIsFollowing = it.following,
                                    )
                                } else p
                            }
                        }
                }
            }
        }
    Column(Modifier.padding(12.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                dto.author ?: "Unknown",
                style = MaterialTheme.typography.titleSmall
            )
            // A null flag means the follow state is unknown, so no button is drawn.
            if (dto.authorIsFollowing != null) {
                OutlinedButton(
                    onClick = onFollow
                ) {
                    Icon(Icons.Default.OpenInBrowser, null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(4.dp))
                    Text(if (dto.authorIsFollowing == true) "Takip" else "Takipçi")
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(dto.body ?: "")
        // Media is shown only for a non-null, non-blank URL.
        if (!dto.mediaUrl.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            PostMediaView(dto.mediaUrl, dto.mediaType, dto.thumbnailUrl)
        }
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Missing counts read as zero, so likes null and dislikes 3 show "👍 0  👎 3".
            Text("👍 ${dto.likes ?: 0}  👎 ${dto.dislikes ?: 0}", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(1.dp))
            OutlinedButton(onClick = { onOpenComments(dto) }) {
                Icon(Icons.Default.Forum, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(4.dp))
                // A comments count of 5 gives "Yorum 5", while null shows only "Yorum".
                Text(dto.comments?.let { "Yorum $it" } ?: "Yorum")
            }
        }
    }
}
