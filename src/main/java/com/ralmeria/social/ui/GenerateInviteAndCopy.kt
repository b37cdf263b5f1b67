/*
 * Requests a new invite from the admin API, copies its link to the clipboard and shows it in
 * status, then refreshes the invite list.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.InviteDto

internal suspend fun generateInviteAndCopy(
    token: String,
    clipboard: ClipboardManager,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
    invites: MutableState<List<InviteDto>>
) {
    try {
        val r = Api.service.adminGenerateInvite("Bearer $token")
        // When the response has no link, one is built from the invite code.
        val link = r.link ?: linkFor(r.code)
        clipboard.setText(AnnotatedString(link))
        status.value = "Generated & copied invite link:\n$link"
        reloadInvites(token, loading, invites, status)
    } catch (e: Exception) {
        status.value = "Failed to generate invite: ${e.message}"
    }
}
