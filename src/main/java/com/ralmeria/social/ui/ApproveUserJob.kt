/*
 * Approves a user through the admin API, identified only by its id, then reports the outcome in
 * status.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState
import com.ralmeria.social.data.AdminUserDto
import com.ralmeria.social.data.Api

suspend fun approveUserJob(
    token: String,
    u: AdminUserDto,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
    pending: MutableState<List<AdminUserDto>>,
    approved: MutableState<List<AdminUserDto>>,
    rejected: MutableState<List<AdminUserDto>>
) {
    runCatching { Api.service.adminApproveUser("Bearer $token", u.id) }
        .onSuccess {
            status.value = it.message
            // The reload runs only after a successful call, so a failed approval leaves the
            // current lists as they are.
            reloadAdminUsers(token, loading, pending, approved, rejected, status)
        }
        .onFailure { status.value = "Failed: ${it.message}" }
}
