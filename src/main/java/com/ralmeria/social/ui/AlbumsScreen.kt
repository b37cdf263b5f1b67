/*
 * Shows the user's albums in a scaffolded list, with a spinner until the first fetch ends and a
 * hint text when it returns nothing. The floating button raises a dialog that loads people and
 * collects a name plus an optional set of chosen person ids, then hands them, with its busy flag,
 * to createAlbumRequest in a coroutine. A created album's id and name reach onOpenAlbum through
 * the same callback a list item gets. All screen state lives in remembered MutableState values
 * that the suspend helpers write back to.
 */
package com.ralmeria.social.ui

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.AlbumSummaryDto
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.PersonDto
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumsScreen(token: String, onOpenAlbum: (Int, String) -> Unit, onBack: () -> Unit) {
    // Rebuilt on every recomposition from token; it is the only credential form passed to the API
    // helpers.
    val bearer = "Bearer $token"
    val albums = remember { mutableStateOf<List<AlbumSummaryDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val showCreate = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the fetch runs once per entry into composition and is not repeated when
    // token or recomposition changes.
    LaunchedEffect(Unit) { loadAlbums(bearer, albums, loading, error) }

    if (showCreate.value) {
        // The created callback hides the dialog before navigating, so it is not still shown if
        // this screen is composed again.
        CreateAlbumDialog(token, { showCreate.value = false }, { id, name ->
            showCreate.value = false
            onOpenAlbum(id, name)
        })
    }

    Scaffold(
        topBar = { TopAppBar(title = { AlbumsTopBarTitle() }, navigationIcon = { BackNavigation(onBack) }) },
        floatingActionButton = { FloatingActionButton(onClick = { showCreate.value = true }) { AddIcon() } },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
            when {
                // Loading is tested first because the list starts empty; without this order the
                // first frame would show the empty hint instead of the spinner.
                loading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                error.value != null -> Text(error.value ?: "", Modifier.align(Alignment.Center))
                albums.value.isEmpty() -> Text("No albums yet. Tap + to make one.", Modifier.align(Alignment.Center))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(albums.value) { album ->
                        AlbumItem(album, onOpenAlbum)
                    }
                }
            }
        }
    }
}

// Fetches the album list; a failure leaves the list as it is and sets error, and loading always
// ends.
private suspend fun loadAlbums(
    bearer: String,
    albums: MutableState<List<AlbumSummaryDto>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        // Replaces the whole list with the response's albums field rather than merging.
        albums.value = Api.service.albums(bearer).albums
    } catch (e: Exception) {
        error.value = "Couldn't load albums."
    } finally {
        // Runs after success or failure, so a failed fetch ends in the error text rather than an
        // endless spinner.
        loading.value = false
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CreateAlbumDialog(
    token: String,
    onDismiss: () -> Unit,
    onCreated: (Int, String) -> Unit,
) {
    val bearer = "Bearer $token"
    // Tied to the dialog's composition, so dismissing the dialog cancels a create still in flight.
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val people = remember { mutableStateOf<List<PersonDto>>(emptyList()) }
    val selected = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val busy = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // A failed load is ignored and leaves people empty, so the name can still be entered and
        // the album created without sharing.
        try { people.value = Api.service.people(bearer).people } catch (e: Exception) {}
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = !busy.value && name.value.isNotBlank(), onClick = {
                busy.value = true
                scope.launch { createAlbumRequest(bearer, onCreated, name, selected, busy) }
            }) { Text(if (busy.value) "Creating…" else "Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { CancelText() } },
        title = { AlertTitle() },
        text = {
            Column {
                OutlinedTextField(
                    value = name.value, onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(), label = { NameLabel() },
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                Text("Share with (optional)", style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(4.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Receives the selected state itself rather than its value, so the chips can
                    // change which ids are sent on create.
                    PersonChips(people.value, selected)
                }
            }
        },
    )
}
