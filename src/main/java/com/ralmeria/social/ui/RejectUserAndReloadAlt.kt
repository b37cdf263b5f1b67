/*
 * Sends an admin reject request for the given user's id, sets status to the reply message, then
 * reloads the lists; an error only sets a Failed status.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState
import com.ralmeria.social.data.AdminUserDto
import com.ralmeria.social.data.Api

internal suspend fun rejectUserAndReloadAlt(
  token: String,
  dto: AdminUserDto,
  status: MutableState<String>,
  loading: MutableState<Boolean>,
  pending: MutableState<List<AdminUserDto>>,
  approved: MutableState<List<AdminUserDto>>,
  rejected: MutableState<List<AdminUserDto>>,
) {
  // Any exception from the request is caught here and sent to onFailure instead of reaching the
  // caller.
  runCatching { Api.service.adminRejectUser("Bearer $token", dto.id) }.onSuccess {
    status.value = it.message
    reloadAdminUsers(token, loading, pending, approved, rejected, status)
  }.onFailure {
    status.value = "Failed: ${it.message}"
  }
}
