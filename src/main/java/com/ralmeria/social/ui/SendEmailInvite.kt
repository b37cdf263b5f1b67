/*
 * Emails an invite to the trimmed address in inviteEmail and puts the outcome in status; only on
 * success is the field cleared and the invite list reloaded.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.EmailInviteRequest
import com.ralmeria.social.data.InviteDto

internal suspend fun sendEmailInvite(
    token: String,
    inviteEmail: MutableState<String>,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
    invites: MutableState<List<InviteDto>>,
    sending: MutableState<Boolean>
) {
    try {
        val r = Api.service.adminEmailInvite("Bearer $token", EmailInviteRequest(inviteEmail.value.trim()))
        status.value = if (r.ok) "Invite emailed to ${r.email}." else (r.message ?: "Couldn't send the invite.")
        if (r.ok) {
            inviteEmail.value = ""
            reloadInvites(token, loading, invites, status)
        }
    } catch (e: Exception) {
        status.value = "Failed to email invite: ${e.message}"
    } finally {
        // Runs whether the request succeeded, was rejected or threw, so the caller's sending flag
        // is always cleared.
        sending.value = false
    }
}
