/*
 * Shows one user's profile header and their posts, both fetched in a single request when userId is
 * first set or changes. The loaded profile, posts and loading flag live in remembered Compose
 * state. Each action (follow, react, delete) launches a coroutine on the screen's scope, calls the
 * API with the bearer header, and on success replaces only the affected state so the UI
 * recomposes. Exceptions are caught and dropped, so a failed call leaves the state as it was.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.PostDto
import com.ralmeria.social.data.ProfileUserDto
import com.ralmeria.social.data.ReactRequest
import com.ralmeria.social.ui.components.PostMediaView
import com.ralmeria.social.ui.components.ReactionPicker
import kotlinx.coroutines.launch

// Profile page: header with a Follow toggle, and the user's posts.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    token: String,
    userId: Int,
    onBack: () -> Unit,
    onOpenComments: (PostDto) -> Unit
) {
    val bearer = "Bearer $token"
    val scope = rememberCoroutineScope()
    var profile by remember { mutableStateOf<ProfileUserDto?>(null) }
    var posts by remember { mutableStateOf<List<PostDto>>(emptyList()) }
    // Starts true so the spinner shows until the first load finishes.
    var loading by remember { mutableStateOf(true) }

    suspend fun load() {
        try {
            val r = Api.service.userProfile(bearer, userId)
            profile = r.user
            posts = r.posts
        } catch (e: Exception) {
        } finally {
            // Runs on success and on failure alike; after a failed fetch, profile stays null and
            // the screen shows the error text.
            loading = false
        }
    }

    fun toggleFollow() {
        // Does nothing until a profile has loaded; p is a snapshot used both for the id and as the
        // base for the copy.
        val p = profile ?: return
        scope.launch {
            try {
                val r = Api.service.toggleFollow(bearer, p.id)
                // Only isFollowing and followersCount come from the response; every other field
                // keeps the value from the snapshot p.
                profile = p.copy(isFollowing = r.following, followersCount = r.followersCount)
            } catch (e: Exception) {
            }
        }
    }

    fun react(post: PostDto, type: String) {
        scope.launch {
            try {
                val r = Api.service.reactPost(bearer, post.id, ReactRequest(type))
                // Rebuilds the list, swapping in server counts and myReaction for the post with
                // the matching id and leaving the rest unchanged.
                posts = posts.map {
                    if (it.id == post.id) it.copy(likes = r.likes, dislikes = r.dislikes, myReaction = r.myReaction)
                    else it
                }
            } catch (e: Exception) {
            }
        }
    }

    fun deletePost(post: PostDto) {
        scope.launch {
            try {
                Api.service.deletePost(bearer, post.id)
                // Removed locally only after the delete call returns without throwing.
                posts = posts.filterNot { it.id == post.id }
            } catch (e: Exception) {
            }
        }
    }

    // Keyed on userId, so a new userId cancels this effect and loads again, from the spinner and
    // with no profile left from the previous user.
    LaunchedEffect(userId) {
        loading = true
        profile = null
        load()
    }

    Scaffold(topBar = { TopAppBar(
        title = { Text(profile?.name ?: "Profile") },
        navigationIcon = { TextButton(onClick = onBack) { Text("‹ Back") } }
    ) }) { pad ->
        Box(modifier = Modifier.fillMaxSize().padding(pad)) {
            // Order matters: loading wins over a null profile, so the error text only appears
            // after load has finished.
            when {
                loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                profile == null -> Text("Couldn't load this profile.", modifier = Modifier.align(Alignment.Center))
                else -> {
                    val p = profile!!
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        item {
                            ProfileScreenItem(p) { toggleFollow() }
                        }
                        if (posts.isEmpty()) {
                            item {
                                Text("No posts yet.", color = Color.Gray,
                                    modifier = Modifier.padding(24.dp))
                            }
                        }
                        // isOwn comes from the profile's isMe, so every row on this screen gets
                        // the same value.
                        items(posts) { post ->
                            PostRow(
                                post = post,
                                isOwn = p.isMe,
                                onReact = { t -> react(post, t) },
                                onComment = { onOpenComments(post) },
                                onDelete = { deletePost(post) }
                            )
                        }
                    }
                }
            }
        }
    }
}

// One of the user's posts: text, media, reactions, comments and, when isOwn, Delete.
@Composable
private fun PostRow(post: PostDto, isOwn: Boolean, onReact: (String) -> Unit, onComment: () -> Unit, onDelete: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text(post.author ?: "Unknown", style = MaterialTheme.typography.titleSmall)
        Text(post.body ?: "")
        if (!post.mediaUrl.isNullOrBlank()) PostMediaView(post.mediaUrl, post.mediaType, post.thumbnailUrl)
        Row(verticalAlignment = Alignment.CenterVertically) {
            ReactionPicker(post.myReaction, post.likes ?: 0, onReact)
            TextButton(onClick = onComment) { Text("Comments (${post.comments ?: 0})") }
            if (isOwn) TextButton(onClick = onDelete) { Text("Delete") }
        }
    }
    HorizontalDivider()
}
