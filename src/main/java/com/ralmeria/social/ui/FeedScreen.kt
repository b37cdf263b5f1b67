/*
 * Renders the social feed screen, which has a box for writing text or media posts, a horizontal
 * stories bar and a list of posts with react, comment, edit and delete actions. All screen state
 * lives in remembered Compose state inside FeedScreen. The local functions launch coroutines on
 * the remembered scope, call Api.service with the bearer string, and then assign new posts,
 * stories or error values so the UI recomposes. The feed loads once through LaunchedEffect, and
 * the Retry button reruns the same loader. Edit and delete actions appear only after loading has
 * fetched the signed-in user's id.
 */
package com.ralmeria.social.ui

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.CreatePostRequest
import com.ralmeria.social.data.PostDto
import com.ralmeria.social.data.ReactRequest
import com.ralmeria.social.data.StoryUserDto
import com.ralmeria.social.data.UpdatePostRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Takes a token that is turned into the bearer value for every call; onOpenStory and onOpenProfile
 * receive a user id and username and default to doing nothing.
 */
@Composable
fun FeedScreen(
    token: String,
    onOpenComments: (PostDto) -> Unit,
    onOpenStory: (Int, String) -> Unit = { _, _ -> },
    onOpenProfile: (Int, String) -> Unit = { _, _ -> },
) {
    val bearer = "Bearer $token"
    // Coroutines launched on this scope are cancelled when FeedScreen leaves composition, so
    // in-flight requests stop writing state after that.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The list is always replaced by a new list rather than changed in place, so each assignment
    // triggers recomposition.
    val postsState = remember { mutableStateOf<List<PostDto>>(emptyList()) }
    var posts by postsState
    // Starts true so the spinner shows until the first loadFeed reaches its finally block.
    var isLoading by remember { mutableStateOf(true) }
    var errorText by remember { mutableStateOf<String?>(null) }

    // Stories and the signed-in user's id.
    var stories by remember { mutableStateOf<List<StoryUserDto>>(emptyList()) }
    // Stays null until me() succeeds; while it is null, no post is offered edit or delete.
    var currentUserId by remember { mutableStateOf<Int?>(null) }
    var newPostText by remember { mutableStateOf("") }
    var isPosting by remember { mutableStateOf(false) }
    // Media chosen for the next post, held until a post succeeds or the chip is tapped to remove
    // it.
    var pendingUri by remember { mutableStateOf<Uri?>(null) }
    // A null uri means the picker was cancelled. Otherwise the image is copied to a cache file,
    // uploaded as the multipart "file" part, and the stories list is fetched again. Any failure is
    // swallowed, so the bar keeps its previous entries.
    val storyPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            try {
                // Stash the image in a temp file before uploading it, off the main thread.
                val tmp = withContext(Dispatchers.IO) {
                    val input = context.contentResolver.openInputStream(uri)
                    // The millisecond timestamp keeps each upload's cache file name distinct.
                    File(context.cacheDir, "story-upload-${System.currentTimeMillis()}").apply {
                        outputStream().use { out -> input?.use { it.copyTo(out) } }
                    }
                }
                // The part is always labelled with the image wildcard type, because the picker
                // below is launched with ImageOnly.
                val body = tmp.asRequestBody("image/*".toMediaTypeOrNull())
                val filePart = MultipartBody.Part.createFormData("file", tmp.name, body)
                // The temp file goes whether the upload succeeds or fails.
                try {
                    Api.service.createStory(bearer, "".toRequestBody("text/plain".toMediaTypeOrNull()), filePart)
                } finally { tmp.delete() }
                // Re-fetch so the new story shows up.
                stories = Api.service.stories(bearer).stories
            } catch (_: Exception) {
            }
        }
    }
    // Only records the choice; the upload waits for submitPost so the user can still edit the text
    // or drop the attachment.
    val mediaPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) pendingUri = uri }

    // A failed feed request sets errorText, but finally still clears isLoading so the spinner
    // never stays up. Stories and the user id are then fetched whatever the feed outcome was.
    suspend fun loadFeed() {
        try {
            posts = Api.service.feed(bearer).posts
            errorText = null
        } catch (_: Exception) {
            errorText = "Couldn't load the feed."
        } finally {
            isLoading = false
        }
        // Stories are secondary to the feed -  if they fail to load, don't
        // fail the whole screen over them.
        stories = try { Api.service.stories(bearer).stories } catch (_: Exception) { emptyList() }
        // The id is fetched once; later reloads reuse it.
        if (currentUserId == null) {
            currentUserId = try { Api.service.me(bearer).user.id } catch (_: Exception) { null }
        }
    }

    // Edit-post dialog state. null = dismissed.
    val editingState = remember { mutableStateOf<PostDto?>(null) }
    var editingPost by editingState

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadFeed() }

    // Sets isPosting first so the Post button is disabled until finally, which blocks double
    // submission.
    fun submitPost() {
        isPosting = true
        // Captured before launching so the upload uses the attachment present when Post was
        // tapped.
        val uri = pendingUri
        // The text is read now too, so typing during the upload changes neither what is sent nor
        // what is kept.
        val text = newPostText.trim()
        scope.launch {
            try {
                val post = if (uri != null) {
                    // Unknown types fall back to generic binary, for which no extension is found.
                    val contentType = context.contentResolver.getType(uri) ?: "application/octet-stream"
                    val file = withContext(Dispatchers.IO) {
                        // Copy the picked media into a temp file so it can be sent as a multipart body.
                        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType)
                        // With a known type the extension follows it, for example video/mp4 gives
                        // ".mp4"; with a null suffix createTempFile uses ".tmp".
                        val tmp = File.createTempFile("upload", if (ext != null) ".$ext" else null, context.cacheDir)
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            tmp.outputStream().use { input.copyTo(it) }
                        }
                        tmp
                    }
                    val body = file.asRequestBody(contentType.toMediaTypeOrNull())
                    val part = MultipartBody.Part.createFormData("file", file.name, body)
                    // The text part is always sent and is empty when only media is attached.
                    val textPart = text.toRequestBody("text/plain".toMediaTypeOrNull())
                    // The temp copy is deleted even when the request fails or the screen is left.
                    val result = try {
                        Api.service.createPostMultipart(bearer, textPart, part)
                    } finally { withContext(NonCancellable + Dispatchers.IO) { file.delete() } }
                    result.post
                } else {
                    Api.service.createPost(bearer, CreatePostRequest(text)).post
                }
                // The created post is put at the top of the list without reloading the feed.
                posts = listOf(post) + posts
                // The input is cleared only on success, so a failed post keeps the user's text and
                // attachment for another try; text typed since Post was tapped is kept.
                if (newPostText.trim() == text) newPostText = ""
                pendingUri = null
                errorText = null
            } catch (_: Exception) {
                errorText = "Couldn't post. Try again."
            } finally {
                isPosting = false
            }
        }
    }

    // The server's reply gives the new like and dislike counts and the user's reaction. Only the
    // matching post gets these fields; on failure the list is unchanged.
    fun react(post: PostDto, r: String) {
        scope.launch {
            try {
                val res = Api.service.reactPost(bearer, post.id, ReactRequest(r))
                posts = posts.map { m ->
                    if (m.id == post.id) m.copy(likes = res.likes, dislikes = res.dislikes, myReaction = res.myReaction) else m
                }
            } catch (_: Exception) {}
        }
    }

    // The post is removed locally only after the server call returns without throwing.
    fun deletePost(post: PostDto) {
        scope.launch {
            try {
                Api.service.deletePost(bearer, post.id)
                posts = posts.filterNot { it.id == post.id }
            } catch (_: Exception) {}
        }
    }

    // Reads the target and then clears editingPost, so the dialog closes at once while the request
    // runs. The server's returned post replaces the old one whole.
    fun doEditPost(newBody: String) {
        val target = editingPost!!
        editingPost = null
        scope.launch {
            try {
                val res = Api.service.updatePost(bearer, target.id, UpdatePostRequest(newBody))
                posts = posts.map { m -> if (m.id == target.id) res.post else m }
            } catch (_: Exception) {
                errorText = "Couldn't save the edit."
            }
        }
    }

    // The dialog is composed only while a post is being edited; dismissing it clears the state.
    editingPost?.let { target ->
        EditPostDialog(
            post = target,
            onDismiss = { editingPost = null },
            onSave = { doEditPost(it) },
        )
    }

    Column(Modifier.fillMaxSize()) {
        // Compose box
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            OutlinedTextField(
                value = newPostText,
                onValueChange = { newPostText = it },
                label = { Text("What's on your mind?") },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 5,
                minLines = 2,
            )
            Spacer(Modifier.height(8.dp))
            if (pendingUri != null) {
                AssistChip(
                    onClick = { pendingUri = null },
                    label = { Text("Photo/video attached (tap to remove)") },
                )
                Spacer(Modifier.height(8.dp))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                OutlinedButton(
                    onClick = { mediaPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                ) {
                    Text("Attach photo/video")
                }
                Button(
                    onClick = { submitPost() },
                    enabled = !isPosting && (newPostText.isNotBlank() || pendingUri != null),
                ) {
                    Text(if (isPosting) "Posting..." else "Post")
                }
            }
        }

        HorizontalDivider()

        // Stories bar: add-story button first, then everyone else's stories.
        StoriesBar(
            stories = stories,
            onAddStory = {
                storyPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            onOpenStory = onOpenStory,
        )

        HorizontalDivider()

        // The order matters: loading wins, the full-screen error shows only when there are no
        // posts, and with posts present any error (such as a failed submit) shows as a line above
        // the list.
        when {
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            errorText != null && posts.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(errorText ?: "", color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    // Setting isLoading before launching brings the spinner back; loadFeed clears
                    // it again in its finally block.
                    Button(onClick = {
                        isLoading = true
                        scope.launch { loadFeed() }
                    }) { Text("Retry") }
                }
            }
            posts.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No posts yet. Be the first.")
            }
            else -> {
                errorText?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(12.dp)) }
                LazyColumn(Modifier.fillMaxSize()) {
                    // FeedPostContent offers edit and delete only on the user's own posts.
                    items(posts) { post ->
                        Column { FeedPostContent(post, onOpenProfile, currentUserId, scope, bearer, editingState, postsState, onOpenComments) }
                    }
                }
            }
        }
    }
}

@Composable
private fun EditPostDialog(
    post: PostDto,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The text is set from post.body when the dialog is first composed, or is empty if the body is
    // null.
    var text by remember { mutableStateOf(post.body ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(text.trim()) }, enabled = text.isNotBlank()) {
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Edit post") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 6,
                minLines = 2,
            )
        },
    )
}

@Composable
private fun StoriesBar(
    stories: List<StoryUserDto>,
    onAddStory: () -> Unit,
    onOpenStory: (Int, String) -> Unit,
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The add-story chip always comes first, even when the list is empty.
        item {
            AssistChip(onClick = onAddStory, label = { Text("Your story") })
        }
        // The signed-in user's own entry is covered by the add button above.
        items(stories.filter { !it.isMe }) { story ->
            AssistChip(
                onClick = { onOpenStory(story.userId, story.name ?: "Story") },
                label = { Text(story.name ?: "Story") },
            )
        }
    }
}
