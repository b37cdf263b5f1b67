/*
 * Deletes a user through the admin API and, once the server answers, shows its message and
 * refreshes the admin lists.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState
import com.ralmeria.social.data.AdminUserDto
import com.ralmeria.social.data.Api

suspend fun deleteUserJob2(
    token: String,
    u: AdminUserDto,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
    pending: MutableState<List<AdminUserDto>>,
    approved: MutableState<List<AdminUserDto>>,
    rejected: MutableState<List<AdminUserDto>>
) {
    // The token gets a "Bearer " prefix here, so callers pass the bare token.
    runCatching { Api.service.adminDeleteUser("Bearer $token", u.id) }
        .onSuccess {
            status.value = it.message
            reloadAdminUsers(token, loading, pending, approved, rejected, status)
        }
        .onFailure { status.value = "Failed: ${it.message}" }
}
