/*
 * Deletes a reported post through the admin API. It then writes the server's message to status and
 * reloads every moderation list.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState
import com.ralmeria.social.data.AdminPostDto
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.MessageReportDto
import com.ralmeria.social.data.PostReportDto

internal suspend fun deletePostAndReload(
    token: String,
    report: PostReportDto,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
    posts: MutableState<List<AdminPostDto>>,
    postReports: MutableState<List<PostReportDto>>,
    messageReports: MutableState<List<MessageReportDto>>
) {
    // This sends report.postId, not the report's id. Any thrown error is held in the result and
    // shown in status, and the lists stay unchanged.
    val deleted = runCatching { Api.service.adminDeletePost("Bearer $token", report.postId) }
    deleted.onSuccess {
        status.value = it.message
        reloadModeration(token, loading, posts, postReports, messageReports, status)
    }
    deleted.onFailure { status.value = "Failed: ${it.message}" }
}
