/*
 * Asks the admin API to dismiss one post report by its id, then shows the returned message and
 * reloads posts, post reports and message reports.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState
import com.ralmeria.social.data.AdminPostDto
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.MessageReportDto
import com.ralmeria.social.data.PostReportDto

internal suspend fun dismissReport(
    token: String,
    report: PostReportDto,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
    posts: MutableState<List<AdminPostDto>>,
    postReports: MutableState<List<PostReportDto>>,
    messageReports: MutableState<List<MessageReportDto>>
) {
    // A failure is shown in status; the lists only change on success.
    runCatching { Api.service.adminDismissReport("Bearer $token", report.id) }
        .onSuccess {
            // The message is set before the reload, which receives the same status state.
            status.value = it.message
            reloadModeration(token, loading, posts, postReports, messageReports, status)
        }
        .onFailure { status.value = "Failed: ${it.message}" }
}
