/*
 * Shows one post's comment thread, lets the user add comments or replies with an optional image,
 * and lets them react to or delete comments. CommentsScreen keeps the whole thread as one flat
 * list in Compose state. On entry it loads that list and the current user's id. Each network
 * action runs in the screen's coroutine scope and replaces the list with an updated copy, which
 * triggers recomposition. flattenThread then turns the flat list into indented rows, and
 * CommentReaction draws each action button.
 */
package com.ralmeria.social.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.AddCommentRequest
import com.ralmeria.social.data.CommentDto
import com.ralmeria.social.data.PostDto
import com.ralmeria.social.data.ReactRequest
import com.ralmeria.social.ui.components.PostMediaView
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// Full-screen thread view: the post on top, its (possibly nested) comments
// below, and an input bar at the bottom to add a new comment or reply. Each
// comment can be reacted to, replied to, or deleted (when it's yours).
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommentsScreen(token: String, post: PostDto, onBack: () -> Unit) {
    // Every API call below gets this same header value, built once per composition from the token.
    val bearer = "Bearer $token"
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Each mutation replaces this list with a new one, never editing it in place, so Compose sees
    // a new value and redraws the rows.
    var comments by remember { mutableStateOf<List<CommentDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // Set when a send fails and shown above the composer; cleared by the next successful send.
    var sendError by remember { mutableStateOf<String?>(null) }
    var replyingTo by remember { mutableStateOf<CommentDto?>(null) }
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    // Stays null until the profile call in the launched effect succeeds, and the Delete button is
    // shown only when this is non-null.
    var myUserId by remember { mutableStateOf<Int?>(null) }

    // The picker returns null when the user backs out, so an earlier pick is kept rather than
    // cleared.
    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) pickedUri = uri
    }

    // Keyed on post.id, so the loading runs again only when a different post is shown, not on
    // every recomposition. It starts from the spinner with no error left from an earlier post.
    LaunchedEffect(post.id) {
        loading = true
        error = null
        // A failed load stores a message, and the content area then shows that message instead of
        // the list. The finally block ends the spinner whether or not the load succeeded.
        try { comments = Api.service.comments(bearer, post.id).comments } catch (e: Exception) { error = "Couldn't load comments." }
        finally { loading = false }
        // This runs after the comments load, so comments can appear before ownership is known. If
        // the call fails, myUserId stays null and no Delete buttons appear.
        if (myUserId == null) myUserId = try { Api.service.me(bearer).user.id } catch (e: Exception) { null }
    }

    // Deletes the comment and drops it and its direct replies from the list.
    fun deleteComment(c: CommentDto) {
        scope.launch {
            try {
                Api.service.deleteComment(bearer, c.id)
                // The list is changed only after the server call returns without throwing. Any
                // exception is swallowed, so a failed delete leaves the list unchanged.
                comments = comments.filterNot { it.id == c.id || it.parentId == c.id }
            } catch (_: Exception) { }
        }
    }

    // Sends a like or dislike for one comment and applies the server's returned counts and current
    // reaction to just that comment.
    fun react(c: CommentDto, type: String) {
        scope.launch {
            try {
                val r = Api.service.reactComment(bearer, c.id, ReactRequest(type))
                // Only likes, dislikes and myReaction come from the response. The comment's other
                // fields are kept from the local copy.
                comments = comments.map {
                    if (it.id == c.id) it.copy(likes = r.likes, dislikes = r.dislikes, myReaction = r.myReaction) else it
                }
            } catch (_: Exception) { }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Comments") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        },
        bottomBar = {
            Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
                sendError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // The reply banner appears only while a reply target is set. Tapping Cancel clears
                // the target, so the next send becomes a top-level comment.
                replyingTo?.let { target ->
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Replying to ${target.author ?: "Unknown"}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        TextButton(onClick = { replyingTo = null }) { Text("Cancel") }
                    }
                }
                // Attached image chip; tapping it removes the image.
                pickedUri?.let {
                    AssistChip(
                        onClick = { pickedUri = null },
                        label = { Text("🖼 Image attached (tap to remove)") },
                        modifier = Modifier.padding(bottom = 4.dp)
                    )
                }
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Attach an image to the comment.
                    OutlinedButton(onClick = {
                        mediaPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }) { Text("🖼") }
                    Spacer(Modifier.width(8.dp))
                    // Takes the leftover row width between the image button and Send, and grows to
                    // at most four lines before scrolling.
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text(if (replyingTo != null) "Write a reply…" else "Write a comment…") },
                        maxLines = 4
                    )
                    Spacer(Modifier.width(8.dp))
                    // The button is disabled unless the draft has non-blank text or an image is
                    // attached. The onClick check repeats this test so that a second tap before
                    // recomposition cannot start another send.
                    Button(
                        enabled = !sending && (draft.isNotBlank() || pickedUri != null),
                        onClick = {
                            val text = draft.trim()
                            val uri = pickedUri
                            if ((text.isNotEmpty() || uri != null) && !sending) {
                                sending = true
                                // The parent id is read before the coroutine starts, so cancelling
                                // or changing the reply target mid-send does not change where this
                                // comment goes.
                                val parent = replyingTo?.id
                                scope.launch {
                                    try {
                                        // The attached image goes with the comment as a
                                        // multipart part, even when the comment has no text.
                                        val created = uri?.let { u ->
                                            val bytes = context.contentResolver.openInputStream(u)?.use { it.readBytes() } ?: ByteArray(0)
                                            // Falls back to "image/jpeg" when the resolver reports
                                            // no MIME type for the picked item.
                                            val type = context.contentResolver.getType(u) ?: "image/jpeg"
                                            val part = MultipartBody.Part.createFormData("image", "image", bytes.toRequestBody(type.toMediaTypeOrNull()))
                                            // A top-level comment sends an empty parent_id part.
                                            val plain = "text/plain".toMediaTypeOrNull()
                                            Api.service.addCommentMultipart(bearer, post.id, text.toRequestBody(plain), (parent?.toString() ?: "").toRequestBody(plain), part)
                                        } ?: Api.service.addComment(bearer, post.id, AddCommentRequest(body = text, parentId = parent))
                                        // The new comment is appended at the end of the flat list,
                                        // and flattenThread then places it under its parent by
                                        // parentId.
                                        comments = comments + created.comment
                                        // The draft, image and reply target are cleared only after
                                        // success. On failure they are kept, so the user can tap
                                        // Send again.
                                        draft = ""
                                        pickedUri = null
                                        replyingTo = null
                                        sendError = null
                                    } catch (_: Exception) { sendError = "Couldn't send the comment." }
                                    finally { sending = false }
                                }
                            }
                        }
                    ) { Text("Send") }
                }
            }
        }
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // The branches are checked in order: the spinner wins while loading, then the error
            // message, and only then the list.
            when {
                loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                error != null -> Text(error!!, modifier = Modifier.align(Alignment.Center))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // The post header is always the first row, even when the thread is empty.
                    item { PostItem(post) }                    // header: the post
                    if (comments.isEmpty()) {
                        item {
                            Text("No comments yet.", modifier = Modifier.padding(16.dp))
                        }
                    } else {
                        // Threaded rows: each top-level comment followed by its replies, indented by depth.
                        items(flattenThread(comments), key = { it.first.id }) { (c, depth) ->
                            val liked = c.myReaction == "like"
                            val disliked = c.myReaction == "dislike"
                            // Indentation grows 24dp per level. For example, depth 0 starts at
                            // 12dp and depth 2 starts at 12 + 2×24 = 60dp.
                            Column(Modifier.fillMaxWidth().padding(start = (12 + depth * 24).dp, end = 12.dp, top = 8.dp)) {
                                Text(c.author ?: "Unknown", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                                Text(c.body ?: "", style = MaterialTheme.typography.bodyMedium)
                                if (!c.mediaUrl.isNullOrBlank()) PostMediaView(c.mediaUrl, c.mediaType, null)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Missing counts are shown as 0. The highlight follows
                                    // myReaction as returned by the last server response.
                                    CommentReaction("Like (${c.likes ?: 0})", liked) { react(c, "like") }
                                    CommentReaction("Dislike (${c.dislikes ?: 0})", disliked) { react(c, "dislike") }
                                    CommentReaction("Reply", false) { replyingTo = c }
                                    // This compares the comment's authorId with the id fetched at
                                    // startup. Nothing else decides who sees Delete.
                                    if (myUserId != null && c.authorId == myUserId) {
                                        CommentReaction("Delete", false) { deleteComment(c) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Turn a flat comment list into threaded rows: each top-level comment followed
// by its replies, depth-first. Returns (comment, depth) pairs ready for LazyColumn.
private fun flattenThread(comments: List<CommentDto>): List<Pair<CommentDto, Int>> {
    // Top-level comments keep the order they have in the input list, and so do replies within each
    // parent group.
    val tops = comments.filter { it.parentId == null }
    // Groups replies by parent id. For example, with A(top), B(parent A), C(parent B) and D(top),
    // the groups are A→[B] and B→[C].
    val byParent = comments.filter { it.parentId != null }.groupBy { it.parentId }
    val out = mutableListOf<Pair<CommentDto, Int>>()
    // Recursively emits a comment and then each of its replies, one level deeper. For the example
    // above, the output is A0, B1, C2, D0. A reply is reached only when its chain of parents leads
    // to a top-level comment in the list.
    fun add(c: CommentDto, depth: Int) {
        out.add(c to depth)
        byParent[c.id]?.forEach { add(it, depth + 1) }
    }
    tops.forEach { add(it, 0) }
    return out
}

// A text button for a comment action, highlighted in bold primary when active.
@Composable
private fun CommentReaction(label: String, active: Boolean, onClick: () -> Unit) {
    // Shared by the like, dislike, reply and delete actions. The only difference between active
    // and inactive is the text colour and weight.
    TextButton(onClick = onClick) {
        Text(
            label,
            color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
        )
    }
}

// The post above its thread: author, text and media.
@Composable
private fun PostItem(post: PostDto) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text(post.author ?: "Unknown", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Text(post.body ?: "", style = MaterialTheme.typography.bodyLarge)
        if (!post.mediaUrl.isNullOrBlank()) PostMediaView(post.mediaUrl, post.mediaType, post.thumbnailUrl)
    }
}
