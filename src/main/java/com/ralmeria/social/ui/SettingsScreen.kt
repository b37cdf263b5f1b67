/*
 * Settings: the server address and token with Save (SaveServerSettings), the notifications switch
 * (NotificationsToggle, which also starts or stops the notifier), Log out, and for a user whose
 * role is admin the admin panel. settingsScreenContent draws the top bar and the address field.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import com.ralmeria.social.data.TokenStore
import com.ralmeria.social.notify.NotifierService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Builds the settings page in one vertically scrolling column. It holds the content from
 * settingsScreenLambda first, then the token field, a status line, the notifications switch, Log
 * out, and the admin panel when the current user's role is "admin". On entry it loads the stored
 * server address, falling back to Api.baseUrl, and asks the me endpoint for the role. Save runs a
 * SaveServerSettings built from the store, the original token, onTokenChanged and the three state
 * holders it can read and update.
 */
@Composable
fun SettingsScreen(token: String, onBack: () -> Unit, onLogout: () -> Unit, onTokenChanged: (String) -> Unit) {
    val context = LocalContext.current
    val store = remember { TokenStore(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val baseUrl = remember { mutableStateOf("") }
    val tokenField = remember { mutableStateOf(token) }
    val serverStatus = remember { mutableStateOf("") }
    // Starts as true until the store's flow emits, so the switch shows on before the stored value
    // is read.
    val notificationsOn by store.notificationsEnabledFlow.collectAsState(initial = true)
    var isAdmin by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // A null stored address falls back to the address Api currently holds.
        baseUrl.value = store.baseUrlFlow.first() ?: Api.baseUrl
        // Any failure, in the request or in reading the role, leaves isAdmin false, so the panel
        // stays hidden.
        isAdmin = runCatching { Api.service.me("Bearer $token").user.role == "admin" }.getOrDefault(false)
    }

    // Rebuilt on every recomposition. It receives the MutableState holders themselves, not their
    // current values.
    val save = SaveServerSettings(store, token, onTokenChanged, baseUrl, tokenField, serverStatus)
    // The Save action launches save() in the screen's scope, and edits to the address field go
    // straight into baseUrl.
    val content = settingsScreenLambda(baseUrl.value, onBack, { scope.launch { save() } }, { baseUrl.value = it }, true)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        content()
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(tokenField.value, { tokenField.value = it }, Modifier.fillMaxWidth(), label = { Text("Token") }, singleLine = true)
            // An empty status means there is nothing to report, so no text is drawn.
            if (serverStatus.value.isNotEmpty()) Text(serverStatus.value)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Notifications", Modifier.weight(1f))
                // The switch shows notificationsOn, so its position changes only when the store's
                // flow emits a new value, not on the tap itself.
                Switch(notificationsOn, { on ->
                    scope.launch {
                        // The setting is written first, and the notifier is started or stopped
                        // afterwards in the same coroutine.
                        NotificationsToggle(store, on)()
                        if (on) NotifierService.start(context) else NotifierService.stop(context)
                    }
                })
            }
            Button(onLogout, Modifier.fillMaxWidth()) { Text("Log out") }
        }
        if (isAdmin) AdminPanel(token)
    }
}

/** The top bar (Back, Save) and the server address field, kept on one line when singleLine is true. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun settingsScreenContent(text: String, onBack: () -> Unit, onSave: () -> Unit, onValueChange: (String) -> Unit, singleLine: Boolean) {
    // Back and Save are text buttons in the navigation and action slots of the bar.
    TopAppBar(
        title = { Text("Settings") },
        navigationIcon = { TextButton(onClick = onBack) { Text("Back") } },
        actions = { TextButton(onClick = onSave) { Text("Save") } }
    )
    // The field only shows text and reports edits through onValueChange, so the caller owns the
    // address value.
    OutlinedTextField(
        text, onValueChange, Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        label = { Text("Server address") }, singleLine = singleLine
    )
}
