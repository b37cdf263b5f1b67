/*
 * Approves a user through the admin API, writes the server's reply message to status, and
 * refreshes the pending, approved and rejected lists through reloadAdminUsers only after success.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState
import com.ralmeria.social.data.AdminUserDto
import com.ralmeria.social.data.Api

internal suspend fun approveUserAndReload(
  token: String,
  dto: AdminUserDto,
  status: MutableState<String>,
  loading: MutableState<Boolean>,
  pending: MutableState<List<AdminUserDto>>,
  approved: MutableState<List<AdminUserDto>>,
  rejected: MutableState<List<AdminUserDto>>
) {
  runCatching { Api.service.adminApproveUser("Bearer $token", dto.id) }.onSuccess {
    status.value = it.message
    reloadAdminUsers(token, loading, pending, approved, rejected, status)
  }.onFailure {
    // A null exception message appears as the text null after the prefix.
    status.value = "Failed: ${it.message}"
  }
}
