/*
 * Dismisses a message report through the admin API. Only when the call returns does it write the
 * message to status and reload the moderation states.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState
import com.ralmeria.social.data.AdminPostDto
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.MessageReportDto
import com.ralmeria.social.data.PostReportDto

internal suspend fun dismissMessageReportAndReload(
    token: String,
    report: MessageReportDto,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
    posts: MutableState<List<AdminPostDto>>,
    postReports: MutableState<List<PostReportDto>>,
    messageReports: MutableState<List<MessageReportDto>>
) {
    // The token goes out with a Bearer prefix. A thrown error is caught here and shown in status,
    // with no reload.
    val dismissed = runCatching { Api.service.adminDismissMessageReport("Bearer $token", report.id) }
    dismissed.onSuccess {
        status.value = it.message
        reloadModeration(token, loading, posts, postReports, messageReports, status)
    }
    dismissed.onFailure { status.value = "Failed: ${it.message}" }
}
