/*
 * Changes one user's role through the admin API; on success the server's reply goes to status and
 * all three admin lists are reloaded, while on any exception only status changes.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState
import com.ralmeria.social.data.AdminUserDto
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.SetRoleRequest

suspend fun setRoleJob(
    token: String,
    u: AdminUserDto,
    newRole: String,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
    pending: MutableState<List<AdminUserDto>>,
    approved: MutableState<List<AdminUserDto>>,
    rejected: MutableState<List<AdminUserDto>>
) {
    // The new role string is sent as given, wrapped in a SetRoleRequest body.
    runCatching { Api.service.adminSetRole("Bearer $token", u.id, SetRoleRequest(newRole)) }
        .onSuccess {
            status.value = it.message
            reloadAdminUsers(token, loading, pending, approved, rejected, status)
        }
        .onFailure { status.value = "Failed: ${it.message}" }
}
