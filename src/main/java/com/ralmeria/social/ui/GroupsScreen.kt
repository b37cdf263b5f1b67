/*
 * Shows the user's groups, fetched from the API with a bearer token, and lets the user open one or
 * create a new one. GroupsScreen loads the group summaries once, then shows a spinner, an
 * empty-state message or a clickable list. The + button sets showCreate, which puts
 * CreateGroupDialog into composition. The dialog loads people, collects a name and member ids, and
 * posts the new group. It passes the new id and title back, so the screen closes the dialog and
 * opens that group.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.CreateGroupRequest
import com.ralmeria.social.data.GroupSummaryDto
import com.ralmeria.social.data.PersonDto
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupsScreen(token: String, onOpenGroup: (groupId: Int, title: String) -> Unit, onBack: () -> Unit) {
    // Authorization value sent with every Api.service call, built from the token passed in.
    val bearer = "Bearer $token"
    val scope = rememberCoroutineScope()
    var groups by remember { mutableStateOf<List<GroupSummaryDto>>(emptyList()) }
    // Starts true so the spinner shows before the first fetch finishes; the finally block clears
    // it whether the call succeeds or throws.
    var loading by remember { mutableStateOf(true) }
    var showCreate by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Retry bumps this to fetch again.
    var attempt by remember { mutableStateOf(0) }

    // Keyed on attempt, so this runs once each time the screen enters composition and again on
    // Retry, and recompositions do not restart it.
    LaunchedEffect(attempt) {
        // If the call throws, the error text and Retry appear once loading turns false.
        try { groups = Api.service.groups(bearer).groups } catch (_: Exception) { error = "Couldn't load groups." } finally { loading = false }
    }

    // Closing the dialog drops it from composition, which discards its name, selection and people
    // list, so the next open starts fresh.
    if (showCreate) {
        CreateGroupDialog(
            token = token,
            onDismiss = { showCreate = false },
            onCreated = { id, title ->
                showCreate = false
                onOpenGroup(id, title)
            }
        )
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Groups") }, navigationIcon = { TextButton(onClick = onBack) { Text("Back") } }) },
        floatingActionButton = {
            FloatingActionButton(onClick = { showCreate = true }) {
                Icon(Icons.Default.Add, contentDescription = "New group")
            }
        }
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Branch order matters: loading is checked first, so the empty message cannot show
            // while the fetch is still running.
            when {
                loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                error != null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error ?: "")
                    TextButton(onClick = { loading = true; error = null; attempt++ }) { Text("Retry") }
                }
                groups.isEmpty() -> Text("No groups yet. Tap + to start one.", modifier = Modifier.align(Alignment.Center))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(groups) { g ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onOpenGroup(g.id, g.name.orEmpty()) }
                                .padding(horizontal = 16.dp, vertical = 14.dp)
                        ) {
                            Text(g.name.orEmpty(), style = MaterialTheme.typography.titleMedium)
                            // For example, membersCount 5 and unread 2 give "5 members · 2 new";
                            // with unread 0 the text is just "5 members".
                            val sub = buildString {
                                append("${g.membersCount} members")
                                if (g.unread > 0) append(" · ${g.unread} new")
                            }
                            Text(sub, style = MaterialTheme.typography.bodySmall)
                            // A preview appears only when the group has a last message, and it is
                            // cut to one line.
                            if (g.lastBody != null) {
                                Text(g.lastBody, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Collects a group name and a set of people, then creates the group through the API.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun CreateGroupDialog(token: String, onDismiss: () -> Unit, onCreated: (Int, String) -> Unit) {
    val bearer = "Bearer $token"
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var people by remember { mutableStateOf<List<PersonDto>>(emptyList()) }
    // Holds the ids of chosen people as a Set, so toggling a chip cannot add the same id twice; it
    // becomes a list only for the request.
    var selected by remember { mutableStateOf(setOf<Int>()) }
    // True while the create request is running; it disables the Create button so one tap sends
    // only one request.
    var busy by remember { mutableStateOf(false) }
    // Set when the create request fails; the dialog stays open and shows it.
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // If this fails, people stays empty and no chips appear, but a group can still be created
        // with no members chosen.
        try { people = Api.service.people(bearer).people } catch (_: Exception) {}
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                busy = true
                scope.launch {
                    try {
                        // The button is enabled only for a non-blank name, so the trimmed name
                        // sent here is never empty.
                        val resp = Api.service.createGroup(bearer, CreateGroupRequest(name.trim(), selected.toList()))
                        // Reached only when the request succeeds; the parent then closes the
                        // dialog and navigates into the new group.
                        onCreated(resp.id, resp.name.orEmpty())
                    } catch (_: Exception) { error = "Couldn't create the group." } finally { busy = false }
                }
            }, enabled = !busy && name.isNotBlank()) { Text(if (busy) "Creating…" else "Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("New group") },
        text = {
            Column {
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Group name") }, singleLine = true)
                Spacer(Modifier.height(12.dp))
                Text("Add people", style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(4.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    people.forEach { p ->
                        val isSel = p.id in selected
                        FilterChip(
                            selected = isSel,
                            onClick = { selected = if (isSel) selected - p.id else selected + p.id },
                            label = { Text(p.name.orEmpty()) }
                        )
                    }
                }
            }
        }
    )
}
