/*
 * Renders one chat thread and keeps it in step with the server through Api.service. All state
 * lives in remembered Compose holders. A polling effect and the local send, delete and call
 * helpers write to them, and the Scaffold reads them to draw the header, the composer and the
 * message list. Sending picks a plain text request or a multipart upload, depending on whether a
 * photo is attached. Each helper appends or removes the message locally after a successful
 * response instead of waiting for the next poll. Network failures are swallowed everywhere, so a
 * failed action changes nothing except resetting the busy flag it set.
 */
package com.ralmeria.social.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.MessageDto
import com.ralmeria.social.data.SendMessageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

// Chat screen for one conversation: polls for messages, sends text or a
// photo, deletes messages and can start a call.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationScreen(
    token: String,
    conversationId: Int,
    otherName: String,
    onBack: () -> Unit,
    onCall: (Int, String) -> Unit = { _, _ -> }, // roomId, title
) {
    // Rebuilt from token on every recomposition and passed as the authorization value to every Api
    // call below.
    val bearer = "Bearer $token"
    // Always replaced with a new list rather than mutated in place, so Compose notices the change;
    // the poll, send and delete paths all write it.
    val messages = remember { mutableStateOf<List<MessageDto>>(emptyList()) }
    val draft = remember { mutableStateOf("") }
    // Guards against double sends: send returns early while it is true, and the Send button is
    // disabled.
    val sending = remember { mutableStateOf(false) }
    val pickedUri = remember { mutableStateOf<Uri?>(null) }
    val menuFor = remember { mutableStateOf<Int?>(null) } // message id with open long-press menu
    // Same kind of guard for startCall; it also shows the spinner over the call icon.
    val calling = remember { mutableStateOf(false) }
    // remember has no key here, so only the first otherName is kept, and later changes to the
    // title come only from polling.
    val title = remember { mutableStateOf(otherName) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // The result is null when the user cancels the picker, and in that case any photo already
    // attached stays attached.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) pickedUri.value = uri }

    // Live polling every 4 seconds. The other participant's name from the
    // response replaces the header title once it is non-blank; until then
    // the name passed in is shown.
    LaunchedEffect(conversationId) {
        // The loop runs until the effect is cancelled, which happens when conversationId changes
        // or the screen leaves composition. The delay is where that cancellation normally takes
        // effect.
        while (true) {
            try {
                val fresh = Api.service.messages(bearer, conversationId)
                // The list is replaced only when it differs from the one shown, so the poll after a
                // local send that already appended the same message changes nothing.
                if (fresh.messages != messages.value) messages.value = fresh.messages
                val other = fresh.otherName
                if (!other.isNullOrBlank()) title.value = other
            } catch (_: Exception) { }
            kotlinx.coroutines.delay(4000)
        }
    }

    // Keyed on size, so any growth or shrink scrolls to the last item, for example to index 4 with
    // 5 messages. An empty list is skipped because index -1 is not valid.
    LaunchedEffect(messages.value.size) {
        if (messages.value.isNotEmpty()) listState.animateScrollToItem(messages.value.size - 1)
    }

    // Local function that captures the state holders above; it runs on the main thread and hands
    // the network work to scope.
    fun send() {
        val text = draft.value.trim()
        val uri = pickedUri.value
        // Nothing is sent when the trimmed text is empty and no photo is attached. A draft of "
        // " alone returns here, while "   " with a photo sends the photo with no text part.
        if ((text.isEmpty() && uri == null) || sending.value) return
        sending.value = true
        scope.launch {
            try {
                if (uri != null) {
                    // Falls back to image/jpeg when the resolver reports no type. This MIME
                    // decides both the temp file's extension and the media type of the upload
                    // part.
                    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
                    // The copy runs on the IO dispatcher so disk reads and writes stay off the
                    // main thread.
                    val temp = withContext(Dispatchers.IO) {
                        // Copy the picked image into a cache file for the upload.
                        val file = File.createTempFile("upload", "." + mime.substringAfter('/'), context.cacheDir)
                        // If openInputStream returns null, the copy is skipped and the empty temp
                        // file is still uploaded.
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            file.outputStream().use { output -> input.copyTo(output) }
                        }
                        file
                    }
                    val body = temp.asRequestBody(mime.toMediaTypeOrNull())
                    // multipart/form-data: photo in the `file` part, optional
                    // text as a plain-text part.
                    val filePart = MultipartBody.Part.createFormData("file", temp.name, body)
                    // Empty text becomes null, which leaves the text part out of the request.
                    val textPart = text.takeIf { it.isNotEmpty() }
                        ?.toRequestBody("text/plain".toMediaTypeOrNull())
                    // The cache file is deleted once the upload call has returned, failed or been
                    // cancelled.
                    val resp = try {
                        Api.service.sendMessageMultipart(bearer, conversationId, textPart, filePart)
                    } finally { withContext(NonCancellable + Dispatchers.IO) { temp.delete() } }
                    // Appends the server's copy of the message. The size change triggers the
                    // scroll effect, and the next poll then sees the same list.
                    messages.value = messages.value + resp.message
                } else {
                    val resp = Api.service.sendMessage(bearer, conversationId, SendMessageRequest(text))
                    messages.value = messages.value + resp.message
                }
                // Draft and attachment are cleared only after success, so after a failure both
                // remain for a retry.
                draft.value = ""
                pickedUri.value = null
            } catch (_: Exception) {
            } finally { sending.value = false }
        }
    }

    // Starts a call room for this conversation and hands its id and title
    // to onCall.
    fun startCall() {
        // A tap while a start is in flight is ignored, because the icon button itself stays
        // clickable.
        if (calling.value) return
        calling.value = true
        scope.launch {
            try {
                val call = Api.service.startCall(bearer, conversationId)
                // Uses the server's title when it is present, otherwise "Call with " plus the
                // header title, or "Call with them" when that title is blank.
                onCall(call.id, call.title ?: "Call with ${title.value.ifBlank { "them" }}")
            } catch (_: Exception) {
                // Best-effort: a failed call start just leaves the user on
                // the thread.
            } finally {
                calling.value = false
            }
        }
    }

    // The message is removed locally only after the server accepts the delete; on failure it stays
    // in the list.
    fun deleteMessage(id: Int) {
        scope.launch {
            try {
                Api.service.deleteMessage(bearer, id)
                messages.value = messages.value.filterNot { it.id == id }
            } catch (_: Exception) { }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title.value) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
                actions = {
                    IconButton(onClick = { startCall() }) {
                        // Stacks the progress spinner on top of the call icon while calling is
                        // true.
                        Box(contentAlignment = Alignment.Center) {
                            Icon(Icons.Default.Call, contentDescription = "Call")
                            if (calling.value) CircularProgressIndicator(
                                modifier = Modifier.size(20.dp), strokeWidth = 2.dp,
                            )
                        }
                    }
                },
            )
        },
        bottomBar = {
            Column {
                // The chip appears only while a photo is attached; tapping it detaches the photo.
                if (pickedUri.value != null) {
                    AssistChip(
                        onClick = { pickedUri.value = null },
                        label = { Text("Photo attached ✕") },
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Photo picker (system Photo Picker, no runtime permission).
                    IconButton(onClick = {
                        pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }) { Icon(Icons.Default.Image, contentDescription = "Attach photo") }

                    // The field grows up to four lines and then scrolls; weight lets it take the
                    // width left over by the buttons.
                    OutlinedTextField(
                        value = draft.value,
                        onValueChange = { draft.value = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Message") },
                        maxLines = 4,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The enabled rule mirrors the early return in send, since isNotBlank matches
                    // a non-empty trimmed draft.
                    Button(
                        onClick = { send() },
                        enabled = !sending.value && (draft.value.isNotBlank() || pickedUri.value != null),
                    ) { Text("Send") }
                }
            }
        },
    ) { pad ->
        Box(modifier = Modifier.fillMaxSize().padding(pad)) {
            // The placeholder replaces the list whenever it is empty, including before the first
            // poll returns.
            if (messages.value.isEmpty()) {
                Text("Say hi.", modifier = Modifier.align(Alignment.Center), textAlign = TextAlign.Center)
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each row is a full-width Column, so End and Start alignment can push a media
                    // box to the side of the sender.
                    items(messages.value) { m ->
                        Column(modifier = Modifier.fillMaxWidth()) {
                            // Only image and voice_note messages that have a media URL or
                            // non-blank content count as media. Every other type, link included,
                            // falls through to the text bubble paths.
                            val showMedia = when (m.mediaType) {
                                "image", "voice_note" -> !m.mediaUrl.isNullOrEmpty() || !m.body.isNullOrBlank()
                                "link" -> false
                                else -> false
                            }
                            // Media rows get their own long-press box, and the menu opens for
                            // anyone's message. Delete is enabled only when the message is the
                            // user's own.
                            if (showMedia) {
                                Box(
                                    modifier = Modifier
                                        .align(if (m.mine) Alignment.End else Alignment.Start)
                                        .pointerInput(m.id) { detectTapGestures(onLongPress = { menuFor.value = m.id }) },
                                ) {
                                    // The menu sits in the same Box as the media, so it is
                                    // anchored to that item.
                                    MediaMessage(m)
                                    DropdownMenu(
                                        expanded = menuFor.value == m.id,
                                        onDismissRequest = { menuFor.value = null },
                                    ) {
                                        DropdownMenuItem(
                                            text = { Text("Delete", color = MaterialTheme.colorScheme.error) },
                                            onClick = { menuFor.value = null; deleteMessage(m.id) },
                                            enabled = m.mine,
                                        )
                                    }
                                }
                            } else if (m.mine) {
                                // Own text messages pass a long-press callback that opens the menu
                                // declared just after the bubble.
                                RecentMessageBubble(m = m) { menuFor.value = m.id }
                                DropdownMenu(
                                    expanded = menuFor.value == m.id,
                                    onDismissRequest = { menuFor.value = null },
                                ) {
                                    DropdownMenuItem(
                                        text = { Text("Delete") },
                                        onClick = { menuFor.value = null; deleteMessage(m.id) },
                                    )
                                }
                            } else {
                                // Other people's text messages get no long-press handler, so they
                                // never open a delete menu.
                                RecentMessageBubble(m = m, onLongPress = null)
                            }
                        }
                    }
                }
            }
        }
    }
}
