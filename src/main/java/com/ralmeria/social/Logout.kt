/*
 * Signs out: tells the server (a failure there does not stop the rest), clears the stored token,
 * stops the notifier and hands back to the caller, which shows the sign-in screen.
 */
package com.ralmeria.social

import android.content.Context
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.TokenStore
import com.ralmeria.social.notify.NotifierService

suspend fun logout(context: Context, token: String, store: TokenStore, onLogout: () -> Unit) {
    try { Api.service.logout("Bearer $token") } catch (_: Exception) {}
    store.clear()
    NotifierService.stop(context)
    onLogout()
}
