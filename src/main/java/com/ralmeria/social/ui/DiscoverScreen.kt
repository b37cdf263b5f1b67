/*
 * Shows a discovery area with a "For you" tab and a "Friends" tab, each backed by its own paged
 * feed request. The outer composable keeps the selected tab and hands DiscoverFeed a key, a fetch
 * function and an empty-state message. DiscoverFeed holds posts, loading and error state per key,
 * loads page 1 when its key first appears, and lets cards toggle following an author. Opening
 * comments is passed up to the caller.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.FeedResponse
import com.ralmeria.social.data.PostDto
import kotlinx.coroutines.launch

/** "For you" and "Friends" discovery tabs. */
@Composable
fun DiscoverScreen(token: String, onOpenComments: (PostDto) -> Unit) {
    // The ordinal of this value is the TabRow index, so the order of DiscoverTab.entries fixes
    // both the tab positions and which tab is highlighted.
    var tab by remember { mutableStateOf(DiscoverTab.FOR_YOU) }

    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab.ordinal) {
            DiscoverTab.entries.forEach { t ->
                Tab(
                    selected = tab == t,
                    onClick = { tab = t },
                    text = { DiscoverTabLabel(t) },
                )
            }
        }

        // Each branch passes a distinct key, which scopes the feed's remembered state and its
        // first load, so a tab switch starts from a fresh page-1 load.
        when (tab) {
            DiscoverTab.FOR_YOU -> DiscoverFeed(
                token = token,
                key = "for_you",
                fetch = { bearer, page -> Api.service.discoverForYou(bearer, page) },
                emptyMessage = "Nothing to discover yet.",
                onOpenComments = onOpenComments,
            )
            DiscoverTab.FRIENDS -> DiscoverFeed(
                token = token,
                key = "friends",
                fetch = { bearer, page -> Api.service.discoverFriends(bearer, page) },
                emptyMessage = "Follow people to see their posts here.",
                onOpenComments = onOpenComments,
            )
        }
    }
}

@Composable
private fun DiscoverFeed(
    token: String,
    key: String,
    fetch: suspend (bearer: String, page: Int) -> FeedResponse,
    emptyMessage: String,
    onOpenComments: (PostDto) -> Unit,
) {
    val bearer = "Bearer $token"
    val scope = rememberCoroutineScope()
    // Because these are keyed, a new key resets them to an empty list, loading true and no error.
    val postsState = remember(key) { mutableStateOf<List<PostDto>>(emptyList()) }
    var posts by postsState
    var loading by remember(key) { mutableStateOf(true) }
    var error by remember(key) { mutableStateOf<String?>(null) }

    // Always fetches page 1 and replaces the whole list. On failure the previous posts stay and
    // only the error is set, and the finally block ends loading either way.
    suspend fun load() {
        loading = true
        try { posts = fetch(bearer, 1).posts; error = null }
        catch (e: Exception) { error = "Couldn't load this tab." }
        finally { loading = false }
    }

    // Posts without an author id are ignored. On success the returned flag is applied to every
    // post by that author, so following from one of three posts by that author updates all three.
    // A failed call leaves the list unchanged.
    fun toggleFollow(post: PostDto) {
        val authorId = post.authorId ?: return
        scope.launch {
            try {
                val r = Api.service.toggleFollow(bearer, authorId)
                posts = posts.map {
                    if (it.authorId == authorId) it.copy(authorIsFollowing = r.following) else it
                }
            } catch (_: Exception) { /* leave as-is */ }
        }
    }

    LaunchedEffect(key) { load() }

    when {
        // Loading is checked first, so pressing retry shows the spinner rather than the old error.
        loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        // The error is shown only when there is nothing to display; if earlier posts exist, a
        // failed reload keeps them on screen without a message.
        error != null && posts.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(error ?: "", color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(12.dp))
                Button(onClick = { scope.launch { load() } }) { RetryLabel() }
            }
        }
        posts.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(emptyMessage) }
        else -> LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by post id so they keep their identity when a follow toggle replaces
            // the list.
            items(posts, key = { it.id }) { post ->
                DiscoverPostCard(post, scope, bearer, postsState, onOpenComments)
                HorizontalDivider()
            }
        }
    }
}

@Composable
private fun DiscoverTabLabel(tab: DiscoverTab) = Text(tab.label)

@Composable
private fun RetryLabel() = Text("Retry")
