/*
 * Shows the signed-in user's events and lets them open one or create a new one. EventsScreen
 * fetches the list once when it first composes, then shows a spinner, an empty message or a list
 * of cards. The floating button sets showCreate, which composes CreateEventDialog. That dialog
 * posts the form and, on success, hands the new id to onCreated, which closes the dialog and calls
 * onOpenEvent. prettyDate shortens each card's start time.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralmeria.social.data.Api
import com.ralmeria.social.data.CreateEventRequest
import com.ralmeria.social.data.EventDto

import kotlinx.coroutines.launch

/**
 * Events screen. Lists upcoming events, plus a FAB to create a new one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventsScreen(token: String, onOpenEvent: (Int) -> Unit, onBack: () -> Unit) {
    // The header value is rebuilt from token on every recomposition, and the dialog builds its own
    // copy the same way.
    val bearer = "Bearer $token"
    // These states live only while the screen stays in composition, so leaving and returning
    // starts with an empty list and the spinner again.
    val events = remember { mutableStateOf<List<EventDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val showCreate = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Any exception leaves events at its previous value, empty on the first call, and sets the
    // error text. Loading is cleared in finally, so the spinner always ends whether the request
    // succeeds or fails.
    suspend fun load() {
        try { events.value = Api.service.events(bearer).events } catch (_: Exception) { error.value = "Couldn't load events." } finally { loading.value = false }
    }
    // With a Unit key, load runs only once per entry into composition. A newly created event
    // appears only after the screen is composed again.
    LaunchedEffect(Unit) { load() }

    // onCreated closes the dialog before navigating, so the dialog is not still showing if this
    // screen is composed again later.
    if (showCreate.value) CreateEventDialog(
        token, onDismiss = { showCreate.value = false },
        onCreated = { id -> showCreate.value = false; onOpenEvent(id) },
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Events", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold) },
                navigationIcon = { FloatingActionButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showCreate.value = true }) {
                androidx.compose.material3.Icon(Icons.Default.GroupAdd, contentDescription = "Create event")
            }
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Loading is checked first, so the empty message appears only after the fetch ends. A
            // failed fetch with nothing loaded shows its error instead.
            when {
                loading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                error.value != null && events.value.isEmpty() -> Text(error.value ?: "", modifier = Modifier.align(Alignment.Center))
                events.value.isEmpty() -> Text(
                    "No upcoming events. Tap + to create one.",
                    modifier = Modifier.align(Alignment.Center),
                )
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(events.value) { e ->
                        Card(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth(),
                            shape = MaterialTheme.shapes.large,
                            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                        ) {
                            // clickable comes before padding, so the whole card area, padding
                            // included, opens the event.
                            Column(Modifier.fillMaxWidth().clickable { onOpenEvent(e.id) }.padding(14.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // weight(1f) takes the remaining row width, which pushes the
                                    // attendee count to the right edge.
                                    Text(
                                        prettyDate(e.startsAt),
                                        style = MaterialTheme.typography.titleMedium,
                                        fontWeight = FontWeight.ExtraBold,
                                        modifier = Modifier.weight(1f),
                                    )
                                    Text("${e.goingCount} going", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                                }
                                Spacer(Modifier.height(4.dp))
                                Text(e.title.orEmpty(), style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                                // The location line and its spacer are skipped when location is
                                // null, empty or only whitespace.
                                if (!e.location.isNullOrBlank()) {
                                    Spacer(Modifier.height(2.dp))
                                    Text("📍 ${e.location}", style = MaterialTheme.typography.bodySmall)
                                }
                                Spacer(Modifier.height(6.dp))
                                // A missing organizer name leaves just "Organized by ". The
                                // attending note is added only when the user's RSVP is going,
                                // and the whole line is cut to one line with an ellipsis.
                                Text(
                                    "Organized by ${e.ownerName.orEmpty()}${if (e.myRsvp == "going") "  ·  You're going" else ""}",
                                    style = MaterialTheme.typography.labelMedium,
                                    maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Dialog to create a new event. Date/time is a free-text field. */
@Composable
private fun CreateEventDialog(token: String, onDismiss: () -> Unit, onCreated: (Int) -> Unit) {
    val bearer = "Bearer $token"
    // This scope belongs to the dialog's composition, so the create request is tied to the
    // dialog's lifetime.
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    val startsAt = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // busy disables the confirm button while a request is running, which blocks repeat
    // submissions. It also switches the label to "Creating…".
    val busy = remember { mutableStateOf(false) }
    // Set when the create request fails; the dialog stays open and shows it.
    val error = remember { mutableStateOf<String?>(null) }

    // Confirm stays disabled until both title and start time contain non-whitespace text. Location
    // and description may be empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = !busy.value && title.value.isNotBlank() && startsAt.value.isNotBlank(),
                onClick = {
                    busy.value = true
                    scope.launch {
                        try {
                            // Every field is trimmed before sending. The start time is sent as
                            // typed, with no parsing or validation here.
                            val res = Api.service.createEvent(bearer, CreateEventRequest(
                                title = title.value.trim(),
                                description = description.value.trim(),
                                startsAt = startsAt.value.trim(),
                                location = location.value.trim(),
                            ))
                            // The dialog closes only when the request succeeds. On an exception
                            // the dialog stays open, and finally re-enables the button so the
                            // user can retry.
                            onCreated(res.id)
                        } catch (_: Exception) {
                            error.value = "Couldn't create the event."
                        } finally { busy.value = false }
                    }
                },
            ) { Text(if (busy.value) "Creating…" else "Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("New event") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                OutlinedTextField(title.value, { title.value = it }, label = { Text("Title *") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // The placeholder only suggests the date-time format, and nothing enforces it.
                OutlinedTextField(startsAt.value, { startsAt.value = it }, label = { Text("When *") }, placeholder = { Text("2026-06-12 18:00") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(location.value, { location.value = it }, label = { Text("Where") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(description.value, { description.value = it }, label = { Text("Description") }, maxLines = 3, modifier = Modifier.fillMaxWidth())
            }
        },
    )
}

/** Turns an ISO-ish "2026-06-12T18:00:00Z" / "2026-06-12 18:00" timestamp
 *  into a short "2026-06-12 18:00" string for list display. */
fun prettyDate(iso: String?): String {
    // Null, empty or whitespace-only input yields an empty string, so a card shows a blank date
    // line instead of failing.
    if (iso.isNullOrBlank()) return ""
    // Every 'T' is replaced, not just the date-time separator, but digits and dashes contain none.
    val cleaned = iso.replace('T', ' ')
    // Keeping 16 characters leaves date, hour and minute. A 20-character value like
    // yyyy-MM-ddTHH:mm:ssZ becomes yyyy-MM-dd HH:mm, and anything shorter than 16 characters is
    // returned with only the 'T' replacement.
    return if (cleaned.length >= 16) cleaned.substring(0, 16) else cleaned
}
