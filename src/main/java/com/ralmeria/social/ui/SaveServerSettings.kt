/*
 * Saves server settings from form state by storing the base URL and applying it to Api, then
 * storing and reporting a changed token.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState

import com.ralmeria.social.data.Api
import com.ralmeria.social.data.TokenStore

internal class SaveServerSettings(private val store: TokenStore, private val token: String, private val onTokenChanged: (String) -> Unit, private val baseUrl: MutableState<String>, private val tokenField: MutableState<String>, private val serverStatus: MutableState<String>) {
    suspend operator fun invoke() {
        // Trims the entered URL, and blank input falls back to the default server address.
        val next = baseUrl.value.trim().ifBlank { "https://server.example/" }
        store.saveBaseUrl(next)
        Api.setBaseUrl(next)
        // Clearing the field or leaving it equal to the current token keeps the old token and
        // skips the callback.
        if (tokenField.value.isNotBlank() && tokenField.value != token) {
            store.save(tokenField.value)
            onTokenChanged(tokenField.value)
        }
        // This is set only after every save finishes, so a store call that throws leaves the
        // status unchanged.
        serverStatus.value = "Saved."
    }
}
