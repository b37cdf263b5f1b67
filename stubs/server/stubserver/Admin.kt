/*
 * Stand-in for the app's backend server, written from the app's own calls (data/ApiService.kt and
 * the DTOs beside it). This file answers the admin calls: users by status, invites, reports and
 * moderation, and settings. The server lets only role "admin" reach api/admin/ (else 403).
 */
package stubserver

import com.ralmeria.social.data.AdminOkResponse
import com.ralmeria.social.data.AdminPostDto
import com.ralmeria.social.data.AdminPostsResponse
import com.ralmeria.social.data.AdminSettingsResponse
import com.ralmeria.social.data.AdminUserDto
import com.ralmeria.social.data.AdminUsersResponse
import com.ralmeria.social.data.EmailInviteRequest
import com.ralmeria.social.data.EmailInviteResponse
import com.ralmeria.social.data.GenerateInviteResponse
import com.ralmeria.social.data.GrantTokensRequest
import com.ralmeria.social.data.InviteDto
import com.ralmeria.social.data.InvitesResponse
import com.ralmeria.social.data.MessageReportDto
import com.ralmeria.social.data.PostReportDto
import com.ralmeria.social.data.ReportsResponse
import com.ralmeria.social.data.SetRoleRequest
import com.ralmeria.social.data.UploadSettingsRequest
import com.ralmeria.social.data.VideoRoomSettingsDto

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

private fun Call.ok(message: String) = AdminOkResponse(true, message)

private fun Call.setStatus(status: String): AdminOkResponse {
    val u = userOf(id)
    u.status = status
    if (status != "approved") st.tokens.values.removeAll { it == u.id }
    return ok("${u.name} is now $status.")
}

private fun Call.newInvite(email: String?): Invite {
    val code = java.util.UUID.randomUUID().toString().replace("-", "").take(10).uppercase()
    return Invite(st.nextId(), code, email, now()).also { st.invites += it }
}

private fun Call.link(i: Invite) = "${srv.url}register?invite=${i.code}"

/** Closes an open report as resolved or dismissed. */
private fun Call.close(list: List<Report>, status: String): AdminOkResponse {
    val r = list.firstOrNull { it.id == id && it.status == "open" } ?: fail(404, "Report not found.")
    r.status = status
    return ok("Report $status.")
}

internal fun StubServer.admin() {
    get("api/admin/users") {
        fun of(status: String) = st.users.values.filter { it.status == status }
            .map { AdminUserDto(it.id, it.name, it.email, it.role, it.status, it.tokens, it.createdAt) }
        AdminUsersResponse(of("pending"), of("approved"), of("rejected"))
    }
    post("api/admin/users/{id}/approve") { setStatus("approved") }
    post("api/admin/users/{id}/reject") { setStatus("rejected") }
    post("api/admin/users/{id}/delete") {
        val u = userOf(id)
        if (u.id == me.id) fail(422, "You can't delete your own account.")
        st.users.remove(u.id)
        st.tokens.values.removeAll { it == u.id }
        st.follows.removeAll { it.first == u.id || it.second == u.id }
        st.posts.filter { it.authorId == u.id }.forEach { st.deletePost(it) }
        st.groups.forEach { it.members -= u.id }
        st.albums.forEach { it.members -= u.id }
        ok("${u.name} was deleted.")
    }
    post("api/admin/users/{id}/role") {
        val u = userOf(id)
        u.role = body(SetRoleRequest::class.java).role.trim().ifEmpty { fail(422, "The role field is required.") }
        ok("${u.name} is now ${u.role}.")
    }
    post("api/admin/users/{id}/grant-tokens") {
        val u = userOf(id)
        val amount = body(GrantTokensRequest::class.java).amount
        if (amount <= 0) fail(422, "The amount must be at least 1.")
        u.tokens += amount
        ok("Granted $amount tokens to ${u.name}.")
    }

    get("api/admin/invites") { InvitesResponse(st.invites.reversed().map { InviteDto(it.id, it.code, createdAt = it.createdAt) }) }
    post("api/admin/invites/generate") {
        val i = newInvite(null)
        GenerateInviteResponse(true, i.code, link(i))
    }
    post("api/admin/invites/email") {
        val email = body(EmailInviteRequest::class.java).email.trim()
        if (!EMAIL.matches(email)) fail(422, "The email field must be a valid email address.")
        val i = newInvite(email)
        EmailInviteResponse(true, email, i.code, link(i), "Invite sent to $email.")
    }

    get("api/admin/moderation/reports") {
        ReportsResponse(
            st.postReports.filter { it.status == "open" }.mapNotNull { r ->
                st.posts.firstOrNull { it.id == r.targetId }?.let { p ->
                    PostReportDto(r.id, p.id, p.body, st.name(p.authorId), st.name(r.reporterId), r.reason, r.createdAt)
                }
            },
            st.msgReports.filter { it.status == "open" }.mapNotNull { r ->
                st.msgs.firstOrNull { it.id == r.targetId }?.let { m ->
                    MessageReportDto(r.id, m.id, m.body, st.name(m.senderId), st.name(r.reporterId), r.reason, r.createdAt)
                }
            },
        )
    }
    post("api/admin/moderation/reports/{id}/resolve") { close(st.postReports, "resolved") }
    post("api/admin/moderation/reports/{id}/dismiss") { close(st.postReports, "dismissed") }
    post("api/admin/moderation/messages/reports/{id}/resolve") { close(st.msgReports, "resolved") }
    post("api/admin/moderation/messages/reports/{id}/dismiss") { close(st.msgReports, "dismissed") }
    post("api/admin/moderation/posts/{id}/delete") {
        st.deletePost(postOf(id))
        ok("Post deleted.")
    }
    post("api/admin/moderation/messages/{id}/delete") {
        st.deleteMsg(st.msgs.firstOrNull { it.id == id } ?: fail(404, "Message not found."))
        ok("Message deleted.")
    }
    get("api/admin/moderation/posts") {
        AdminPostsResponse(st.posts.sortedByDescending { it.id }.map { p ->
            AdminPostDto(
                p.id, st.name(p.authorId), p.authorId, p.body,
                p.reactions.values.count { it == "like" }, p.reactions.values.count { it == "dislike" },
                st.comments.count { it.postId == p.id }, st.postReports.count { it.targetId == p.id && it.status == "open" }, p.createdAt,
            )
        })
    }

    get("api/admin/settings") { AdminSettingsResponse(st.uploadMaxMb, st.roomSettings, st.rooms.count { it.status == "active" }) }
    post("api/admin/settings/uploads") {
        val mb = body(UploadSettingsRequest::class.java).upload_max_mb
        if (mb <= 0) fail(422, "The upload limit must be at least 1 MB.")
        st.uploadMaxMb = mb
        ok("Upload limit set to $mb MB.")
    }
    // VideoRoomSettingsRequest carries the same JSON keys as VideoRoomSettingsDto.
    post("api/admin/settings/video-rooms") {
        st.roomSettings = body(VideoRoomSettingsDto::class.java)
        ok("Video room settings saved.")
    }
}
