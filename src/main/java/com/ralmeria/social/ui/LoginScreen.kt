/*
 * The sign-in screen: email, password and the server's address, prefilled with the stored one.
 * Signing in points Api at that server, keeps the token and the address in TokenStore and hands
 * the token on; a failure shows an error and keeps what was typed.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.LoginRequest
import com.ralmeria.social.data.TokenStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Shows sign-in fields for email, password and server address, with the address filled from the
 * store's base-URL flow when the screen opens. Tapping Log in runs the sign-in in a coroutine. The
 * address is handed to Api first, so the login request goes to it. Only a successful login saves
 * the address and token to the store and passes the token to onLoggedIn. Any exception becomes an
 * error line under the fields, and busy keeps the button disabled while a request is in flight.
 */
@Composable
fun LoginScreen(onLoggedIn: (String) -> Unit) {
    val context = LocalContext.current
    // Built from the application context and remembered, so recompositions reuse one store
    // instance.
    val store = remember { TokenStore(context.applicationContext) }
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var server by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Reads only the first value of the stored address, and a null becomes an empty field. This
    // runs each time the screen enters composition.
    LaunchedEffect(Unit) { server = store.baseUrlFlow.first() ?: "" }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Sign in", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
            singleLine = true, visualTransformation = PasswordVisualTransformation()
        )
        OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), label = { Text("Server address") }, singleLine = true)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                busy = true
                scope.launch {
                    try {
                        // A blank or whitespace-only field falls back to the built-in default
                        // address. Otherwise the trimmed text is used, so "  host  " becomes
                        // "host".
                        val url = server.trim().ifBlank { "https://server.example/" }
                        Api.setBaseUrl(url)
                        val r = Api.service.login(LoginRequest(email.trim(), password))
                        // Saving happens only after the login call returns, so a failed sign-in
                        // leaves the stored address and token as they were.
                        store.saveBaseUrl(url)
                        store.save(r.token)
                        onLoggedIn(r.token)
                    } catch (e: Exception) {
                        // The exception's message is shown as it is; a null message prints as
                        // "null".
                        error = "Sign-in failed: ${e.message}"
                    } finally {
                        // Reset in finally so the button is enabled again after both success and
                        // failure.
                        busy = false
                    }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Log in") }
    }
}
