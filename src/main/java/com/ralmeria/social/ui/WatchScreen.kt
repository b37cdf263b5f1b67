/*
 * Shows a full-screen, swipeable feed of videos fetched page by page from
 * Api.service.videosForYou. The feed list, the loading flag, the next page number and the mute
 * flag live in remembered MutableState objects. The private helpers loadMore, like and follow
 * receive those objects, write new values into them and so trigger recomposition. A single
 * ExoPlayer is reused: an effect keyed on the current page swaps its media item, and only the
 * current page, when it has media, hosts a PlayerView, while every other page shows its thumbnail.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.PostDto
import com.ralmeria.social.data.ReactRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Vertical video feed. A full-screen VerticalPager over the For You video list:
 *
 *   - Vertical swipe to jump between videos; only the visible page plays.
 *   - Tap the video to mute/unmute.
 *   - Right rail: like, comments, mute.
 *   - Bottom-left: author (with follow) + caption.
 *   - Near the end of the list, the next page loads automatically.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WatchScreen(
    token: String,
    onOpenComments: (PostDto) -> Unit,
) {
    // The same header value is passed to every Api call made from this screen, including those in
    // the helper functions.
    val bearer = "Bearer $token"
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Every update assigns a new list instead of changing the old one, so the state change is seen
    // and the pager recomposes.
    val posts = remember { mutableStateOf<List<PostDto>>(emptyList()) }
    // Starts true so the spinner shows before the first response. loadMore clears it in a finally
    // block, so it also ends after a failed request.
    val loading = remember { mutableStateOf(true) }
    // Holds the page number to request next and starts at 1. A null value means the server
    // reported no further pages, and loadMore then returns without a request.
    val nextPage = remember { mutableStateOf<Int?>(1) }
    val muted = remember { mutableStateOf(false) }
    // Set by a failed page request; shown instead of the empty feed text while no post has loaded.
    val error = remember { mutableStateOf<String?>(null) }

    // One shared ExoPlayer for the visible page; other pages show covers.
    val exoPlayer = remember {
        // remember builds the player once for the screen's lifetime. REPEAT_MODE_ONE loops the
        // current video until the page changes.
        ExoPlayer.Builder(ctx).build().apply {
            repeatMode = Player.REPEAT_MODE_ONE
            playWhenReady = true
        }
    }
    // With a Unit key, disposal runs only when WatchScreen leaves composition. That is when the
    // player's resources are freed.
    DisposableEffect(Unit) {
        onDispose { exoPlayer.release() }
    }

    // Initial load.
    LaunchedEffect(Unit) {
        // Fetches page 1, because nextPage starts at 1.
        loadMore(bearer, nextPage, posts, loading, error)
    }

    // The page count is a lambda read on demand, so the pager grows when loadMore appends posts.
    val pagerState = rememberPagerState(pageCount = { posts.value.size })

    // When the visible page changes: switch the player source and load the
    // next page when we're 2 from the end.
    LaunchedEffect(pagerState.currentPage, posts.value.size) {
        // The size key makes this rerun when the first page arrives, since currentPage stays 0
        // while the list goes from empty to filled. getOrNull returns early on an empty list.
        val post = posts.value.getOrNull(pagerState.currentPage) ?: return@LaunchedEffect
        val url = post.mediaUrl
        // A post with a blank or null mediaUrl clears the player, and its page shows its thumbnail.
        if (!url.isNullOrBlank()) {
            exoPlayer.setMediaItem(MediaItem.fromUri(url))
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        } else exoPlayer.clearMediaItems()
        // Prefetch rule, for example: with 10 posts, page 8 gives 8 >= 10 - 2, so a load starts.
        // After the append the size key changes and the check runs again against the longer list.
        if (pagerState.currentPage >= posts.value.size - 2 && nextPage.value != null) {
            loadMore(bearer, nextPage, posts, loading, error)
        }
    }

    // Update volume when muted toggles.
    LaunchedEffect(muted.value) {
        // This also runs on first composition, so the player starts at full volume, 1f.
        exoPlayer.volume = if (muted.value) 0f else 1f
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        when {
            // The spinner appears only while nothing has loaded yet. Later page loads happen with
            // the pager still visible.
            loading.value && posts.value.isEmpty() -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                )
            }
            // A failed first request shows its error with a Retry, which asks for the same page.
            error.value != null && posts.value.isEmpty() -> {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error.value ?: "", color = Color.White)
                    TextButton(onClick = {
                        loading.value = true
                        error.value = null
                        scope.launch { loadMore(bearer, nextPage, posts, loading, error) }
                    }) { Text("Retry") }
                }
            }
            // This branch is reached once loading has ended with an empty list.
            posts.value.isEmpty() -> {
                Text(
                    "No videos yet.\nPost one with a video to start the feed.",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                )
            }
            else -> {
                // Each page reads its post by index from the current list, whose size matches
                // pageCount.
                VerticalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                ) { page ->
                    val post = posts.value[page]
                    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                        // Video layer (only the active page attaches the player).
                        if (page == pagerState.currentPage && !post.mediaUrl.isNullOrBlank()) {
                            AndroidView(
                                factory = { context ->
                                    PlayerView(context).apply {
                                        // The factory runs when the view is created, which binds
                                        // the shared player to this page's view.
                                        player = exoPlayer
                                        useController = false
                                        layoutParams = android.widget.FrameLayout.LayoutParams(
                                            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                                            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                                        )
                                    }
                                },
                                modifier = Modifier.fillMaxSize(),
                            )
                            // Mute toggle on video body.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clickable { muted.value = !muted.value },
                            )
                        } else {
                            // Off-screen pages show their thumbnail cover to avoid
                            // attaching a heavy player per page.
                            val thumb = post.thumbnailUrl
                            // With no thumbnail URL, an off-screen page shows only its black
                            // background.
                            if (!thumb.isNullOrBlank()) {
                                AsyncImage(
                                    model = post.thumbnailUrl,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Fit, // contain — fit, no crop
                                )
                            }
                        }

                        // Right action rail: like, comments, mute.
                        Column(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .padding(start = 0.dp, top = 0.dp, end = 12.dp, bottom = 96.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            // Like
                            val liked = post.myReaction == "like"
                            // The heart is filled only when myReaction equals "like". A null like
                            // count is shown as 0.
                            RailButton(
                                emoji = if (liked) "❤️" else "🤍",
                                count = (post.likes ?: 0).toString(),
                                onClick = { like(scope, bearer, posts, post) },
                            )
                            // Comments
                            RailButton(
                                emoji = "💬",
                                count = (post.comments ?: 0).toString(),
                                onClick = { onOpenComments(post) },
                            )
                            // Mute
                            RailButton(
                                emoji = if (muted.value) "🔇" else "🔊",
                                count = "",
                                onClick = { muted.value = !muted.value },
                            )
                        }

                        // Bottom-left author + caption.
                        Column(
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .fillMaxWidth()
                                .background(Color.Black.copy(alpha = 0.35f))
                                .padding(16.dp),
                        ) {
                            // A missing author name is shown as "@user".
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "@${post.author ?: "user"}",
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                // The Follow button appears only when the server says explicitly
                                // false. A null value hides it.
                                if (post.authorIsFollowing == false) {
                                    TextButton(
                                        onClick = { follow(scope, bearer, posts, post) },
                                    ) { Text("Follow") }
                                }
                            }
                            // Copied to a local val so the null check smart-casts for the Text
                            // below.
                            val body = post.body
                            if (!body.isNullOrBlank()) {
                                Text(
                                    text = body,
                                    color = Color.White,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Requests the page held in nextPage, appends the results and stores the server's next page
 * number, or sets error when the request fails. Skips the request when nextPage is null.
 */
private suspend fun loadMore(
    bearer: String,
    nextPage: MutableState<Int?>,
    posts: MutableState<List<PostDto>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val page = nextPage.value ?: return
    try {
        val resp = Api.service.videosForYou(bearer, page)
        // New posts go after the existing ones, so page indexes already on screen keep pointing at
        // the same posts.
        posts.value = posts.value + resp.posts
        // A null nextPage from the server ends pagination for this screen.
        nextPage.value = resp.nextPage
    } catch (e: Exception) {
        // Keep what we have and report the failure.
        error.value = "Couldn't load videos."
    } finally {
        // On failure, posts and nextPage stay as they were, so a later call asks for the same page
        // again.
        loading.value = false
    }
}

/**
 * Sends a "like" reaction for the post from a coroutine in the screen's scope. The UI changes only
 * after the server replies.
 */
private fun like(scope: CoroutineScope, bearer: String, posts: MutableState<List<PostDto>>, post: PostDto) {
    scope.launch {
        try {
            val r = Api.service.reactPost(bearer, post.id, ReactRequest("like"))
            // Copies the server's like count, dislike count and myReaction into the post with the
            // matching id. An exception leaves the list untouched.
            posts.value = posts.value.map { p ->
                if (p.id == post.id) p.copy(likes = r.likes, dislikes = r.dislikes, myReaction = r.myReaction)
                else p
            }
        } catch (e: Exception) { /* noop */ }
    }
}

/**
 * Calls toggleFollow for the post's author and stores the returned following flag.
 */
private fun follow(scope: CoroutineScope, bearer: String, posts: MutableState<List<PostDto>>, post: PostDto) {
    // A post with no authorId cannot be followed, so no request is sent.
    val authorId = post.authorId ?: return
    scope.launch {
        try {
            val r = Api.service.toggleFollow(bearer, authorId)
            // Follow state belongs to the author, so every loaded post by that author is updated,
            // not just the tapped one.
            posts.value = posts.value.map { p ->
                if (p.authorId == authorId) p.copy(authorIsFollowing = r.following) else p
            }
        } catch (e: Exception) { /* noop */ }
    }
}

/** One button on the TikTok-style right rail. */
@Composable
private fun RailButton(emoji: String, count: String, onClick: () -> Unit) {
    // The whole column is the click target, so taps on the emoji or the count both trigger
    // onClick.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = emoji,
            style = MaterialTheme.typography.headlineMedium,
        )
        // An empty count hides the label row, which is how the mute button shows an icon alone.
        if (count.isNotEmpty()) {
            Text(
                text = count,
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
