/*
 * Shows one event, fetched through Api.service whenever eventId is set or changes: its title,
 * start time shortened by prettyDate, place, description, organizer and the names of who is going
 * or may go. Three chips send the user's RSVP (going, maybe, not going); the server's reply gives
 * the user's answer and the new going count, which replace those in the shown event before it is
 * fetched again for the names.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import com.ralmeria.social.data.EventDto
import com.ralmeria.social.data.RsvpRequest
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventScreen(token: String, eventId: Int, onBack: () -> Unit) {
    val bearer = "Bearer $token"
    val scope = rememberCoroutineScope()
    val event = remember { mutableStateOf<EventDto?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Blocks a second RSVP while one is in flight.
    val busy = remember { mutableStateOf(false) }

    LaunchedEffect(eventId) {
        try { event.value = Api.service.event(bearer, eventId).event } catch (_: Exception) {} finally { loading.value = false }
    }

    fun rsvp(status: String) {
        if (busy.value) return
        busy.value = true
        scope.launch {
            try {
                val r = Api.service.rsvpEvent(bearer, eventId, RsvpRequest(status))
                event.value = event.value?.copy(myRsvp = r.myRsvp, goingCount = r.goingCount)
                // The names of who is going or may go come only with the event, so it is fetched
                // again; if that fails the reply's answer and count stay.
                event.value = Api.service.event(bearer, eventId).event
            } catch (_: Exception) {
            } finally { busy.value = false }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Event") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
            )
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            val e = event.value
            when {
                loading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                e == null -> Text("Couldn't load this event.", Modifier.align(Alignment.Center))
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(e.title.orEmpty(), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold)
                    Text(prettyDate(e.startsAt), style = MaterialTheme.typography.titleMedium)
                    if (!e.location.isNullOrBlank()) Text("📍 ${e.location}")
                    if (!e.description.isNullOrBlank()) Text(e.description)
                    Text("Organized by ${e.ownerName.orEmpty()}", style = MaterialTheme.typography.labelMedium)
                    // The chip matching the user's current answer is shown selected.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf("going" to "Going", "maybe" to "Maybe", "not_going" to "Not going").forEach { (status, label) ->
                            FilterChip(selected = e.myRsvp == status, onClick = { rsvp(status) }, label = { Text(label) })
                        }
                    }
                    Text("${e.goingCount} going", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    if (!e.going.isNullOrEmpty()) Text("Going: ${e.going.joinToString(", ")}")
                    if (!e.maybe.isNullOrEmpty()) Text("Maybe: ${e.maybe.joinToString(", ")}")
                }
            }
        }
    }
}
