/*
 * Deletes one user through the admin API, then on success shows the server's reply and reloads the
 * pending, approved and rejected lists.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState
import com.ralmeria.social.data.AdminUserDto
import com.ralmeria.social.data.Api

suspend fun deleteUserJob(
    token: String,
    u: AdminUserDto,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
    pending: MutableState<List<AdminUserDto>>,
    approved: MutableState<List<AdminUserDto>>,
    rejected: MutableState<List<AdminUserDto>>
) {
    // Any exception becomes a "Failed:" status, and the reload is skipped.
    runCatching { Api.service.adminDeleteUser("Bearer $token", u.id) }
        .onSuccess {
            status.value = it.message
            reloadAdminUsers(token, loading, pending, approved, rejected, status)
        }
        .onFailure { status.value = "Failed: ${it.message}" }
}
