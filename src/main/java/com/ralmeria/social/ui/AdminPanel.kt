/*
 * The admin panel shown in Settings for an admin: users (pending, approved, rejected) with
 * approve, reject, role and delete; post and message reports with resolve, dismiss and delete;
 * invites with generate-and-copy, email and the list. Its buttons run the admin handlers in this
 * package, which refresh the lists below through the reload functions here.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.AdminPostDto
import com.ralmeria.social.data.AdminUserDto
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.InviteDto
import com.ralmeria.social.data.MessageReportDto
import com.ralmeria.social.data.PostReportDto
import kotlinx.coroutines.launch

@Composable
fun AdminPanel(token: String) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val status = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf(emptyList<AdminUserDto>()) }
    val approved = remember { mutableStateOf(emptyList<AdminUserDto>()) }
    val rejected = remember { mutableStateOf(emptyList<AdminUserDto>()) }
    val posts = remember { mutableStateOf(emptyList<AdminPostDto>()) }
    val postReports = remember { mutableStateOf(emptyList<PostReportDto>()) }
    val messageReports = remember { mutableStateOf(emptyList<MessageReportDto>()) }
    val invites = remember { mutableStateOf(emptyList<InviteDto>()) }
    val inviteEmail = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val run: (suspend () -> Unit) -> Unit = { job -> scope.launch { job() } }

    LaunchedEffect(token) {
        reloadAdminUsers(token, loading, pending, approved, rejected, status)
        reloadModeration(token, loading, posts, postReports, messageReports, status)
        reloadInvites(token, loading, invites, status)
    }

    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider()
        Text("Admin", style = MaterialTheme.typography.titleLarge)
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (status.value.isNotEmpty()) Text(status.value)

        listOf("Pending" to pending.value, "Approved" to approved.value, "Rejected" to rejected.value).forEach { (title, users) ->
            Text("$title users", style = MaterialTheme.typography.titleMedium)
            users.forEach { u ->
                Text("${u.name} · ${u.email} · ${u.role}")
                Row {
                    if (u.status != "approved") TextButton({ run { approveUserJob(token, u, status, loading, pending, approved, rejected) } }) { Text("Approve") }
                    if (u.status != "rejected") TextButton({ run { rejectUserAndReload(token, u, status, loading, pending, approved, rejected) } }) { Text("Reject") }
                    val role = if (u.role == "admin") "member" else "admin"
                    TextButton({ run { setRoleJob(token, u, role, status, loading, pending, approved, rejected) } }) { Text("Make $role") }
                    TextButton({ run { deleteUserJob(token, u, status, loading, pending, approved, rejected) } }) { Text("Delete") }
                }
            }
        }

        Text("Post reports", style = MaterialTheme.typography.titleMedium)
        postReports.value.forEach { r ->
            Text("${r.postAuthor}: ${r.postBody} (reported by ${r.reporter}: ${r.reason})")
            Row {
                TextButton({ run { resolveReport(token, r, status, loading, posts, postReports, messageReports) } }) { Text("Resolve") }
                TextButton({ run { dismissReport(token, r, status, loading, posts, postReports, messageReports) } }) { Text("Dismiss") }
                TextButton({ run { deletePostAndReload(token, r, status, loading, posts, postReports, messageReports) } }) { Text("Delete post") }
            }
        }
        Text("Message reports", style = MaterialTheme.typography.titleMedium)
        messageReports.value.forEach { r ->
            Text("${r.sender}: ${r.messageBody} (reported by ${r.reporter}: ${r.reason})")
            Row {
                TextButton({ run { resolveMessageReportAndReload(token, r, status, loading, posts, postReports, messageReports) } }) { Text("Resolve") }
                TextButton({ run { dismissMessageReportAndReload(token, r, status, loading, posts, postReports, messageReports) } }) { Text("Dismiss") }
                TextButton({ run { deleteMessageAndReload(token, r, status, loading, posts, postReports, messageReports) } }) { Text("Delete message") }
            }
        }

        Text("Invites", style = MaterialTheme.typography.titleMedium)
        Button({ run { generateInviteAndCopy(token, clipboard, status, loading, invites) } }) { Text("Generate invite link") }
        OutlinedTextField(inviteEmail.value, { inviteEmail.value = it }, Modifier.fillMaxWidth(), label = { Text("Invite email") }, singleLine = true)
        Button({ sending.value = true; run { sendEmailInvite(token, inviteEmail, status, loading, invites, sending) } }, enabled = !sending.value) { Text("Email invite") }
        invites.value.forEach { Text(if (it.usedBy != null) "${it.code} (used)" else it.code) }
    }
}

/** Fills the pending, approved and rejected lists from adminUsers. */
internal suspend fun reloadAdminUsers(
    token: String,
    loading: MutableState<Boolean>,
    pending: MutableState<List<AdminUserDto>>,
    approved: MutableState<List<AdminUserDto>>,
    rejected: MutableState<List<AdminUserDto>>,
    status: MutableState<String>
) {
    loading.value = true
    try {
        val r = Api.service.adminUsers("Bearer $token")
        pending.value = r.pending
        approved.value = r.approved
        rejected.value = r.rejected
    } catch (e: Exception) {
        status.value = "Failed to load users: ${e.message}"
    } finally {
        loading.value = false
    }
}

/** Fills the moderation posts and both report lists from adminModerationPosts and adminReports. */
internal suspend fun reloadModeration(
    token: String,
    loading: MutableState<Boolean>,
    posts: MutableState<List<AdminPostDto>>,
    postReports: MutableState<List<PostReportDto>>,
    messageReports: MutableState<List<MessageReportDto>>,
    status: MutableState<String>
) {
    loading.value = true
    try {
        val r = Api.service.adminReports("Bearer $token")
        postReports.value = r.postReports
        messageReports.value = r.messageReports
        posts.value = Api.service.adminModerationPosts("Bearer $token").posts
    } catch (e: Exception) {
        status.value = "Failed to load reports: ${e.message}"
    } finally {
        loading.value = false
    }
}

/** Fills the invite list from adminInvites. */
internal suspend fun reloadInvites(
    token: String,
    loading: MutableState<Boolean>,
    invites: MutableState<List<InviteDto>>,
    status: MutableState<String>
) {
    loading.value = true
    try {
        invites.value = Api.service.adminInvites("Bearer $token").invites
    } catch (e: Exception) {
        status.value = "Failed to load invites: ${e.message}"
    } finally {
        loading.value = false
    }
}

/** The sign-up link for an invite code on the server Api points at. */
internal fun linkFor(code: String): String = "${Api.baseUrl}register?invite=$code"
