/*
 * Stand-in for the app's backend server, written from the app's own calls (data/ApiService.kt and
 * the DTOs beside it). This file answers conversations and messages, groups, albums, events,
 * notifications and push registration.
 */
package stubserver

import com.ralmeria.social.data.AddPhotoResponse
import com.ralmeria.social.data.AlbumDetailResponse
import com.ralmeria.social.data.AlbumInfoDto
import com.ralmeria.social.data.AlbumPhotoDto
import com.ralmeria.social.data.AlbumSummaryDto
import com.ralmeria.social.data.AlbumsResponse
import com.ralmeria.social.data.ConversationDto
import com.ralmeria.social.data.ConversationsResponse
import com.ralmeria.social.data.CreateAlbumRequest
import com.ralmeria.social.data.CreateAlbumResponse
import com.ralmeria.social.data.CreateEventRequest
import com.ralmeria.social.data.CreateEventResponse
import com.ralmeria.social.data.CreateGroupRequest
import com.ralmeria.social.data.CreateGroupResponse
import com.ralmeria.social.data.EventDetailResponse
import com.ralmeria.social.data.EventDto
import com.ralmeria.social.data.EventsResponse
import com.ralmeria.social.data.GroupDetailResponse
import com.ralmeria.social.data.GroupInfoDto
import com.ralmeria.social.data.GroupMessageDto
import com.ralmeria.social.data.GroupSummaryDto
import com.ralmeria.social.data.GroupsResponse
import com.ralmeria.social.data.MessagesResponse
import com.ralmeria.social.data.NotificationDto
import com.ralmeria.social.data.NotificationsResponse
import com.ralmeria.social.data.PushConfigResponse
import com.ralmeria.social.data.PushRegisterRequest
import com.ralmeria.social.data.RsvpRequest
import com.ralmeria.social.data.RsvpResponse
import com.ralmeria.social.data.SendGroupMessageResponse
import com.ralmeria.social.data.SendMessageRequest
import com.ralmeria.social.data.SendMessageResponse
import com.ralmeria.social.data.StartConversationRequest
import com.ralmeria.social.data.StartConversationResponse

internal fun Call.convOf(id: Int): Conv {
    val c = st.convs.firstOrNull { it.id == id } ?: fail(404, "Conversation not found.")
    if (me.id != c.a && me.id != c.b) fail(403, "You are not in this conversation.")
    return c
}

private fun Call.groupOf(id: Int): Group {
    val g = st.groups.firstOrNull { it.id == id } ?: fail(404, "Group not found.")
    if (me.id !in g.members) fail(403, "You are not a member of this group.")
    return g
}

private fun Call.albumOf(id: Int): Album {
    val a = st.albums.firstOrNull { it.id == id } ?: fail(404, "Album not found.")
    if (me.id !in a.members) fail(403, "You are not a member of this album.")
    return a
}

private fun Call.eventOf(id: Int) = st.events.firstOrNull { it.id == id } ?: fail(404, "Event not found.")

/** The approved people not yet in a group or album, who can be added to it. */
private fun Call.addable(members: Set<Int>) = st.approved().filter { it.id !in members }.map { st.named(it.id) }

/** Members named in a create request, kept to approved accounts, with the creator first. */
private fun Call.memberSet(ids: List<Int>?) = linkedSetOf(me.id).apply {
    addAll(ids.orEmpty().filter { st.users[it]?.status == "approved" })
}

private fun Call.addMember(members: MutableSet<Int>) {
    val uid = body(StartConversationRequest::class.java).user_id
    if (st.users[uid]?.status != "approved") fail(422, "No such person.")
    members += uid
}

private fun Call.eventDto(e: Event): EventDto {
    fun who(status: String) = e.rsvps.filterValues { it == status }.keys.map { st.name(it) }
    return EventDto(
        e.id, e.title, e.description, e.location, e.startsAt, st.name(e.ownerId),
        e.rsvps.values.count { it == "going" }, e.rsvps[me.id], who("going"), who("maybe"),
    )
}

internal fun StubServer.chat() {
    get("api/conversations") {
        val mine = st.convs.filter { it.a == me.id || it.b == me.id }.map { c ->
            val last = st.msgs.lastOrNull { it.convId == c.id }
            val o = c.other(me.id)
            Triple(last?.id ?: c.id, c, ConversationDto(c.id, o, st.name(o), last?.let { it.body?.ifBlank { null } ?: "Photo" }, last?.createdAt))
        }
        ConversationsResponse(mine.sortedByDescending { it.first }.map { it.third })
    }
    post("api/conversations") {
        val uid = body(StartConversationRequest::class.java).user_id
        if (uid == me.id) fail(422, "You can't start a conversation with yourself.")
        if (st.users[uid]?.status != "approved") fail(404, "User not found.")
        val c = st.convs.firstOrNull { (it.a == me.id && it.b == uid) || (it.a == uid && it.b == me.id) }
            ?: Conv(st.nextId(), me.id, uid).also { st.convs += it }
        StartConversationResponse(c.id, uid, st.name(uid))
    }
    get("api/conversations/{id}/messages") {
        val c = convOf(id)
        MessagesResponse(c.id, st.name(c.other(me.id)), st.msgs.filter { it.convId == c.id }.map { st.msgDto(it, me.id) })
    }
    post("api/conversations/{id}/messages") {
        val c = convOf(id)
        val m = if (isMultipart()) {
            val f = file()
            Msg(st.nextId(), c.id, me.id, text("body")?.trim()?.ifEmpty { null }, srv.store(f), mediaType(f), now())
        } else {
            val text = body(SendMessageRequest::class.java).body.trim()
            if (text.isEmpty()) fail(422, "The body field is required.")
            Msg(st.nextId(), c.id, me.id, text, null, null, now())
        }
        st.msgs += m
        st.notify(c.other(me.id), "New message from ${me.name}", m.body ?: "Photo", "/conversations/${c.id}")
        SendMessageResponse(st.msgDto(m, me.id))
    }
    post("api/messages/{id}/delete") {
        val m = st.msgs.firstOrNull { it.id == id } ?: fail(404, "Message not found.")
        if (m.senderId != me.id) fail(403, "You can only delete your own messages.")
        st.deleteMsg(m)
        mapOf("ok" to true)
    }

    get("api/groups") {
        GroupsResponse(st.groups.filter { me.id in it.members }.map { g ->
            val msgs = st.groupMsgs.filter { it.groupId == g.id }
            val read = g.lastRead[me.id] ?: 0
            GroupSummaryDto(
                g.id, g.name, g.ownerId, g.members.size, msgs.lastOrNull()?.body, msgs.lastOrNull()?.createdAt,
                unread = msgs.count { it.id > read && it.senderId != me.id },
            )
        })
    }
    post("api/groups") {
        val r = body(CreateGroupRequest::class.java)
        val g = Group(st.nextId(), r.name.trim().ifEmpty { fail(422, "The name field is required.") }, me.id)
        g.members += memberSet(r.memberIds)
        st.groups += g
        CreateGroupResponse(g.id, g.name)
    }
    get("api/groups/{id}/messages") {
        val g = groupOf(id)
        val msgs = st.groupMsgs.filter { it.groupId == g.id }
        g.lastRead[me.id] = msgs.lastOrNull()?.id ?: 0
        val info = GroupInfoDto(g.id, g.name, g.ownerId, g.ownerId == me.id, g.members.map { st.named(it) }, addable(g.members))
        GroupDetailResponse(info, msgs.map { GroupMessageDto(it.id, it.senderId, st.name(it.senderId), it.senderId == me.id, it.body, it.createdAt) })
    }
    post("api/groups/{id}/messages") {
        val g = groupOf(id)
        val text = body(SendMessageRequest::class.java).body.trim().ifEmpty { fail(422, "The body field is required.") }
        val m = GroupMsg(st.nextId(), g.id, me.id, text, now()).also { st.groupMsgs += it }
        g.lastRead[me.id] = m.id
        (g.members - me.id).forEach { st.notify(it, "${me.name} in ${g.name}", text, "/") }
        SendGroupMessageResponse(GroupMessageDto(m.id, me.id, me.name, true, m.body, m.createdAt))
    }
    post("api/groups/{id}/members") { addMember(groupOf(id).members); mapOf("ok" to true) }
    post("api/groups/{id}/leave") {
        val g = groupOf(id)
        g.members -= me.id
        if (g.members.isEmpty()) st.groups -= g
        mapOf("ok" to true)
    }

    get("api/albums") {
        AlbumsResponse(st.albums.filter { me.id in it.members }.map { a ->
            val photos = st.photos.filter { it.albumId == a.id }
            AlbumSummaryDto(a.id, a.name, a.ownerId, a.ownerId == me.id, photos.size, photos.lastOrNull()?.url)
        })
    }
    post("api/albums") {
        val r = body(CreateAlbumRequest::class.java)
        val a = Album(st.nextId(), r.name.trim().ifEmpty { fail(422, "The name field is required.") }, me.id)
        a.members += memberSet(r.memberIds)
        st.albums += a
        CreateAlbumResponse(a.id, a.name)
    }
    get("api/albums/{id}") {
        val a = albumOf(id)
        val info = AlbumInfoDto(a.id, a.name, a.ownerId, a.ownerId == me.id, a.members.map { st.named(it) }, addable(a.members))
        AlbumDetailResponse(info, st.photos.filter { it.albumId == a.id }.map { AlbumPhotoDto(it.id, it.url, it.caption, st.name(it.uploaderId), it.createdAt) })
    }
    post("api/albums/{id}/photos") {
        val a = albumOf(id)
        val p = Photo(st.nextId(), a.id, me.id, srv.store(file()), text("caption")?.trim()?.ifEmpty { null }, now())
        st.photos += p
        AddPhotoResponse(AlbumPhotoDto(p.id, p.url, p.caption, me.name, p.createdAt))
    }
    post("api/albums/{id}/members") { addMember(albumOf(id).members); mapOf("ok" to true) }
    post("api/albums/{id}/leave") {
        val a = albumOf(id)
        a.members -= me.id
        if (a.members.isEmpty()) st.albums -= a
        mapOf("ok" to true)
    }

    get("api/events") { EventsResponse(st.events.sortedBy { it.startsAt }.map { eventDto(it) }) }
    post("api/events") {
        val r = body(CreateEventRequest::class.java)
        if (r.title.isBlank() || r.startsAt.isBlank()) fail(422, "The title and starts_at fields are required.")
        val e = Event(st.nextId(), r.title.trim(), r.description?.trim()?.ifEmpty { null }, r.location?.trim()?.ifEmpty { null }, r.startsAt.trim(), me.id)
        st.events += e
        CreateEventResponse(e.id, e.title)
    }
    get("api/events/{id}") { EventDetailResponse(eventDto(eventOf(id))) }
    post("api/events/{id}/rsvp") {
        val e = eventOf(id)
        e.rsvps[me.id] = body(RsvpRequest::class.java).status.trim().ifEmpty { fail(422, "The status field is required.") }
        RsvpResponse(e.rsvps[me.id], e.rsvps.values.count { it == "going" })
    }

    get("api/notifications") {
        val since = intQuery("since_id")
        NotificationsResponse(st.notes.filter { it.userId == me.id && it.id > since }.map { NotificationDto(it.id, it.title, it.body, it.url, it.createdAt) })
    }
    get("api/push/config") {
        val t = st.pushTokens.getOrPut(me.id) { java.util.UUID.randomUUID().toString() }
        PushConfigResponse("ws://127.0.0.1:${url.port}/push", "user-${me.id}", t)
    }
    post("api/push/register") {
        st.pushEndpoints[me.id] = body(PushRegisterRequest::class.java).endpoint
        mapOf("ok" to true)
    }
}
