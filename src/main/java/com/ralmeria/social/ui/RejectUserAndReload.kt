/*
 * Rejects a user through the admin API, posts the reply message to status, and reloads the three
 * lists only when the call succeeds.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState
import com.ralmeria.social.data.AdminUserDto
import com.ralmeria.social.data.Api

internal suspend fun rejectUserAndReload(
  token: String,
  dto: AdminUserDto,
  status: MutableState<String>,
  loading: MutableState<Boolean>,
  pending: MutableState<List<AdminUserDto>>,
  approved: MutableState<List<AdminUserDto>>,
  rejected: MutableState<List<AdminUserDto>>
) {
  // The token is sent with the Bearer prefix of the standard HTTP authorization scheme.
  runCatching { Api.service.adminRejectUser("Bearer $token", dto.id) }.onSuccess {
    status.value = it.message
    reloadAdminUsers(token, loading, pending, approved, rejected, status)
  }.onFailure {
    status.value = "Failed: ${it.message}"
  }
}
