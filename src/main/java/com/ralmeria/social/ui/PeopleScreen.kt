/*
 * Lets the user find someone to message: loads the people list once with the bearer token and
 * filters it by the typed name. Tapping a person starts the conversation with them, or reopens
 * the existing one, through startConversation, and hands its id and the person's name to onPick.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.PersonDto
import com.ralmeria.social.data.StartConversationRequest
import kotlinx.coroutines.launch

/**
 * Loads everyone from the people endpoint once, then filters that list in memory on each
 * recomposition by a case-insensitive name match, so typing sends no requests. Picking a person
 * calls startConversation in the screen's coroutine scope and, on success, passes the returned
 * conversation id and a name to onPick. The starting flag drops repeated taps and also disables
 * row clicks while that request runs. One error slot above the list holds either the load failure
 * or the last failed attempt to open a chat.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeopleScreen(token: String, onBack: () -> Unit, onPick: (Int, String) -> Unit) {
    val bearer = "Bearer $token"
    val scope = rememberCoroutineScope()
    var people by remember { mutableStateOf<List<PersonDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var query by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var starting by remember { mutableStateOf(false) }

    // Any exception leaves people empty, so the list area shows "Nobody found." under the error
    // text.
    LaunchedEffect(Unit) {
        try { people = Api.service.people(bearer).people } catch (_: Exception) {
            error = "Couldn't load people."
        } finally { loading = false }
    }

    // A second tap while a conversation is being opened is ignored.
    fun pick(p: PersonDto) {
        if (starting) return
        // Set before launching, so a second call that arrives before the coroutine runs already
        // sees it and returns.
        starting = true
        scope.launch {
            try {
                val conv = Api.service.startConversation(bearer, StartConversationRequest(user_id = p.id))
                // The name falls back from the server's otherName to the local person's name, then
                // to an empty string.
                onPick(conv.id, conv.otherName ?: p.name ?: "")
            } catch (_: Exception) {
                // A person with no name is referred to as "them".
                error = "Couldn't open a chat with ${p.name ?: "them"}."
            } finally { starting = false }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Find people") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                label = { Text("Search by name") },
                singleLine = true,
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
            // An empty or whitespace query trims to "", which every name contains, so everyone is
            // shown. A person with no name is matched as "". That person drops out as soon as any
            // query is typed, although the row shows "User <id>".
            val shown = people.filter { (it.name ?: "").contains(query.trim(), ignoreCase = true) }
            Box(Modifier.fillMaxSize()) {
                when {
                    loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    // Also reached after a failed load, since people is then empty.
                    shown.isEmpty() -> Text("Nobody found.", modifier = Modifier.align(Alignment.Center))
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        // Person ids are the item keys and must be unique.
                        items(shown, key = { it.id }) { p ->
                            Text(
                                p.name ?: "User ${p.id}",
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !starting) { pick(p) }
                                    .padding(horizontal = 16.dp, vertical = 14.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
