/*
 * Deletes a user through the admin API; success shows the server message and refreshes the lists,
 * while failure only sets status.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState
import com.ralmeria.social.data.AdminUserDto
import com.ralmeria.social.data.Api

internal suspend fun deleteUserAndReload(
  token: String,
  dto: AdminUserDto,
  status: MutableState<String>,
  loading: MutableState<Boolean>,
  pending: MutableState<List<AdminUserDto>>,
  approved: MutableState<List<AdminUserDto>>,
  rejected: MutableState<List<AdminUserDto>>
) {
  runCatching { Api.service.adminDeleteUser("Bearer $token", dto.id) }.onSuccess {
    status.value = it.message
    // Reload runs only here, so a failed delete leaves the current lists as they were.
    reloadAdminUsers(token, loading, pending, approved, rejected, status)
  }.onFailure {
    status.value = "Failed: ${it.message}"
  }
}
