/*
 * Marks a message report resolved through the admin API. It then shows the reply message and
 * reloads the posts and both report lists.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState
import com.ralmeria.social.data.AdminPostDto
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.MessageReportDto
import com.ralmeria.social.data.PostReportDto

internal suspend fun resolveMessageReportAndReload(
    token: String,
    report: MessageReportDto,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
    posts: MutableState<List<AdminPostDto>>,
    postReports: MutableState<List<PostReportDto>>,
    messageReports: MutableState<List<MessageReportDto>>
) {
    // This sends report.id, the report's own key. On failure the exception is kept in the result
    // and shown in status, and no reload follows.
    val closed = runCatching { Api.service.adminResolveMessageReport("Bearer $token", report.id) }
    closed.onSuccess {
        status.value = it.message
        reloadModeration(token, loading, posts, postReports, messageReports, status)
    }
    closed.onFailure { status.value = "Failed: ${it.message}" }
}
