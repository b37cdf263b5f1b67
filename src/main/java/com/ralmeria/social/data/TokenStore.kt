/*
 * Keeps the bearer token, the server's base URL, the notifications switch and the last notification
 * id posted in a preferences DataStore, so a second start of the app finds them.
 */
package com.ralmeria.social.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.dataStore by preferencesDataStore(name = "settings")

class TokenStore(private val context: Context) {
    private val tokenKey = stringPreferencesKey("token")
    private val baseUrlKey = stringPreferencesKey("base_url")
    private val notificationsKey = booleanPreferencesKey("notifications_enabled")
    private val lastNotificationKey = intPreferencesKey("last_notification_id")

    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[tokenKey] }
    val baseUrlFlow: Flow<String?> = context.dataStore.data.map { it[baseUrlKey] }
    val notificationsEnabledFlow: Flow<Boolean> = context.dataStore.data.map { it[notificationsKey] ?: true }
    val lastNotificationIdFlow: Flow<Int> = context.dataStore.data.map { it[lastNotificationKey] ?: 0 }

    suspend fun save(token: String) {
        context.dataStore.edit { it[tokenKey] = token }
    }

    suspend fun saveBaseUrl(url: String) {
        context.dataStore.edit { it[baseUrlKey] = url }
    }

    suspend fun setNotificationsEnabled(enabled: Boolean) {
        context.dataStore.edit { it[notificationsKey] = enabled }
    }

    suspend fun saveLastNotificationId(id: Int) {
        context.dataStore.edit { it[lastNotificationKey] = id }
    }

    suspend fun clear() {
        context.dataStore.edit { it.remove(tokenKey) }
    }
}
