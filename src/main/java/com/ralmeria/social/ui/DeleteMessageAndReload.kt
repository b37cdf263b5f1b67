/*
 * Deletes the message behind a message report through the admin API. It then shows the server
 * reply and reloads all moderation lists.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState
import com.ralmeria.social.data.AdminPostDto
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.MessageReportDto
import com.ralmeria.social.data.PostReportDto

internal suspend fun deleteMessageAndReload(
    token: String,
    report: MessageReportDto,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
    posts: MutableState<List<AdminPostDto>>,
    postReports: MutableState<List<PostReportDto>>,
    messageReports: MutableState<List<MessageReportDto>>
) {
    // This sends report.messageId, not report.id, so the message itself is deleted. A failure is
    // shown in status, with no reload.
    val deleted = runCatching { Api.service.adminDeleteMessage("Bearer $token", report.messageId) }
    deleted.onSuccess {
        status.value = it.message
        reloadModeration(token, loading, posts, postReports, messageReports, status)
    }
    deleted.onFailure { status.value = "Failed: ${it.message}" }
}
