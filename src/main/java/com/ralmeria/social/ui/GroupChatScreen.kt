/*
 * Renders one group's chat and keeps it in step with the server through Api.service. A polling
 * effect fetches the group with its messages every 4 seconds, as the conversation screen does, and
 * the composer sends text messages that are appended locally once the server accepts them. The
 * members button opens a dialog listing the members and the users the server says can still be
 * added; tapping one of those adds them. Leaving the group hands control to onDeleted. Network
 * failures are swallowed, so a failed action changes nothing except resetting its busy flag.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.GroupInfoDto
import com.ralmeria.social.data.GroupMessageDto
import com.ralmeria.social.data.SendMessageRequest
import com.ralmeria.social.data.StartConversationRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Chat screen for one group: polls for messages, sends text, adds members and leaves.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupChatScreen(
    token: String,
    groupId: Int,
    name: String,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
) {
    val bearer = "Bearer $token"
    val group = remember { mutableStateOf<GroupInfoDto?>(null) }
    val messages = remember { mutableStateOf<List<GroupMessageDto>>(emptyList()) }
    val draft = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val showMembers = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // The list is replaced only when the count differs, so the poll after a local send that
    // already appended the same message changes nothing.
    suspend fun load() {
        val fresh = Api.service.groupMessages(bearer, groupId)
        group.value = fresh.group
        if (fresh.messages.size != messages.value.size) messages.value = fresh.messages
    }

    // Live polling every 4 seconds, until the screen leaves composition.
    LaunchedEffect(groupId) {
        while (true) {
            try { load() } catch (_: Exception) { }
            delay(4000)
        }
    }

    LaunchedEffect(messages.value.size) {
        if (messages.value.isNotEmpty()) listState.animateScrollToItem(messages.value.size - 1)
    }

    // Nothing is sent when the trimmed draft is empty; the draft is cleared only after success.
    fun send() {
        val text = draft.value.trim()
        if (text.isEmpty() || sending.value) return
        sending.value = true
        scope.launch {
            try {
                val resp = Api.service.sendGroupMessage(bearer, groupId, SendMessageRequest(text))
                messages.value = messages.value + resp.message
                draft.value = ""
            } catch (_: Exception) {
            } finally { sending.value = false }
        }
    }

    // After the server accepts the new member, the group is fetched again so the member moves
    // from the addable list to the members.
    fun addMember(userId: Int) {
        scope.launch {
            try {
                Api.service.addGroupMember(bearer, groupId, StartConversationRequest(userId))
                load()
            } catch (_: Exception) { }
        }
    }

    fun leave() {
        scope.launch {
            try {
                Api.service.leaveGroup(bearer, groupId)
                onDeleted()
            } catch (_: Exception) { }
        }
    }

    if (showMembers.value) {
        AlertDialog(
            onDismissRequest = { showMembers.value = false },
            confirmButton = { TextButton(onClick = { showMembers.value = false }) { Text("Close") } },
            title = { Text("Members") },
            text = {
                Column {
                    group.value?.members.orEmpty().forEach { Text(it.name.orEmpty()) }
                    val addable = group.value?.addable.orEmpty()
                    if (addable.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        Text("Add people", style = MaterialTheme.typography.labelLarge)
                        addable.forEach { u ->
                            AssistChip(
                                onClick = { addMember(u.id) },
                                label = { Text(u.name.orEmpty()) },
                                leadingIcon = { Icon(Icons.Default.PersonAdd, contentDescription = null) },
                            )
                        }
                    }
                }
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(group.value?.name ?: name) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
                actions = {
                    IconButton(onClick = { showMembers.value = true }) { Icon(Icons.Default.Group, contentDescription = "Members") }
                    IconButton(onClick = { leave() }) { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Leave group") }
                },
            )
        },
        bottomBar = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Message") },
                    maxLines = 4,
                )
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = { send() },
                    enabled = !sending.value && draft.value.isNotBlank(),
                ) { Text("Send") }
            }
        },
    ) { pad ->
        Box(modifier = Modifier.fillMaxSize().padding(pad)) {
            if (messages.value.isEmpty()) {
                Text("Say hi to the group.", modifier = Modifier.align(Alignment.Center), textAlign = TextAlign.Center)
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Own messages sit on the right; others carry their sender's name above.
                    items(messages.value) { m ->
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.align(if (m.mine) Alignment.End else Alignment.Start)) {
                                if (!m.mine) Text(m.senderName.orEmpty(), style = MaterialTheme.typography.labelSmall)
                                Text(m.body.orEmpty(), style = MaterialTheme.typography.bodyLarge)
                            }
                        }
                    }
                }
            }
        }
    }
}
