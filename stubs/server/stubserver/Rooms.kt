/*
 * Stand-in for the app's backend server, written from the app's own calls (data/ApiService.kt and
 * the DTOs beside it). This file answers video rooms (create, call from a conversation, join, leave,
 * end, heartbeat), their signals and live state, the ICE servers, and live streams with their chat.
 */
package stubserver

import com.ralmeria.social.data.CreateRoomRequest
import com.ralmeria.social.data.CreateRoomResponse
import com.ralmeria.social.data.IceServerDto
import com.ralmeria.social.data.IceServersResponse
import com.ralmeria.social.data.JoinRoomResponse
import com.ralmeria.social.data.LiveChatDto
import com.ralmeria.social.data.LiveListResponse
import com.ralmeria.social.data.LiveMessagesResponse
import com.ralmeria.social.data.LiveShowResponse
import com.ralmeria.social.data.LiveStateResponse
import com.ralmeria.social.data.LiveStreamDetailDto
import com.ralmeria.social.data.LiveStreamDto
import com.ralmeria.social.data.ParticipantDto
import com.ralmeria.social.data.SendLiveMessageRequest
import com.ralmeria.social.data.SendLiveMessageResponse
import com.ralmeria.social.data.SignalDto
import com.ralmeria.social.data.SimpleOk
import com.ralmeria.social.data.VideoRoomDto
import com.ralmeria.social.data.VideoRoomsResponse
import java.time.Instant

/** A room the caller may see: open rooms, and call rooms of the caller's own conversations. */
private fun Call.roomOf(id: Int): Room {
    val r = st.rooms.firstOrNull { it.id == id } ?: fail(404, "Room not found.")
    if (r.allowed != null && me.id !in r.allowed) fail(403, "This call is private.")
    return r
}

private fun Call.openRoom(title: String, allowed: Set<Int>?, convId: Int?): Room {
    if (!st.roomSettings.enabled) fail(403, "Video rooms are turned off.")
    val r = Room(st.nextId(), title, me.id, allowed, convId)
    r.participants[me.id] = "host"
    r.lastSeen[me.id] = Instant.now()
    st.rooms += r
    return r
}

private fun Call.liveOf(id: Int) = st.lives.firstOrNull { it.id == id } ?: fail(404, "Stream not found.")
private fun Call.playback(l: Live) = "${srv.url}live/${l.id}/index.m3u8"
private fun Call.chatDto(m: LiveMsg) = LiveChatDto(m.id, m.body, st.name(m.userId), m.createdAt)

internal fun StubServer.rooms() {
    get("api/video-rooms") {
        VideoRoomsResponse(st.rooms.filter { it.status == "active" && (it.allowed == null || me.id in it.allowed) }.map {
            VideoRoomDto(it.id, it.title, it.ownerId, st.name(it.ownerId), it.participants.size, it.allowed != null)
        })
    }
    post("api/video-rooms") {
        if (!st.roomSettings.userCanCreateRooms && me.role != "admin") fail(403, "Only admins can start rooms.")
        val title = body(CreateRoomRequest::class.java).title?.trim()?.ifEmpty { null } ?: "${me.name}'s call"
        val r = openRoom(title, null, null)
        CreateRoomResponse(r.id, r.title)
    }
    post("api/conversations/{id}/call") {
        val c = convOf(id)
        val other = c.other(me.id)
        val r = st.rooms.firstOrNull { it.convId == c.id && it.status == "active" }?.also { it.participants.putIfAbsent(me.id, "guest") }
            ?: openRoom("Call: ${me.name} & ${st.name(other)}", setOf(c.a, c.b), c.id).also {
                st.notify(other, "${me.name} is calling you", "Tap to join the call", "/video-rooms/${it.id}")
            }
        CreateRoomResponse(r.id, r.title)
    }
    post("api/video-rooms/{id}/join") {
        val r = roomOf(id)
        if (r.status != "active") fail(410, "This call has ended.")
        if (me.id !in r.participants && r.participants.size >= st.roomSettings.maxParticipantsPerRoom) fail(422, "This call is full.")
        r.participants.putIfAbsent(me.id, if (me.id == r.ownerId) "host" else "guest")
        r.lastSeen[me.id] = Instant.now()
        JoinRoomResponse(true, r.id, r.title)
    }
    post("api/video-rooms/{id}/leave") {
        val r = roomOf(id)
        r.participants.remove(me.id)
        if (r.participants.isEmpty()) r.status = "ended"
        SimpleOk(true, r.status == "ended")
    }
    post("api/video-rooms/{id}/end") {
        val r = roomOf(id)
        if (r.ownerId != me.id) fail(403, "Only the host can end this call.")
        r.status = "ended"
        r.participants.clear()
        SimpleOk(true, true)
    }
    post("api/video-rooms/{id}/heartbeat") {
        val r = roomOf(id)
        if (me.id in r.participants) r.lastSeen[me.id] = Instant.now()
        mapOf("ok" to true, "status" to r.status)
    }
    post("api/video-rooms/{id}/signals") {
        val r = roomOf(id)
        if (r.status != "active") fail(410, "This call has ended.")
        val type = json.get("type")?.asString?.ifBlank { null } ?: fail(422, "The type field is required.")
        val to = json.get("to_user_id")?.takeIf { !it.isJsonNull }?.asInt
        val s = Signal(st.nextId(), r.id, me.id, to, type, json.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject)
        st.signals += s
        mapOf("ok" to true, "id" to s.id)
    }
    get("api/video-rooms/{id}/live-state") {
        val r = roomOf(id)
        val since = intQuery("since_id")
        val mine = if (r.status != "active") emptyList() else st.signals.filter {
            it.roomId == r.id && it.id > since && it.from != me.id && (it.to == null || it.to == me.id)
        }
        LiveStateResponse(
            r.id, r.status, r.allowed != null,
            r.participants.map { (uid, role) -> ParticipantDto(uid, st.name(uid), role) },
            mine.map { SignalDto(it.id, it.from, it.to, it.type, it.payload) }, now(),
        )
    }
    get("api/ice-servers") { IceServersResponse(listOf(IceServerDto(listOf("stun:127.0.0.1:3478"))), false) }

    get("api/live") {
        LiveListResponse(st.lives.map { LiveStreamDto(it.id, st.name(it.userId), it.userId, it.title, it.startedAt, playback(it)) })
    }
    get("api/live/{id}") {
        val l = liveOf(id)
        LiveShowResponse(
            LiveStreamDetailDto(l.id, st.name(l.userId), l.userId, l.title, true, playback(l)),
            st.liveMsgs.filter { it.liveId == l.id }.map { chatDto(it) },
        )
    }
    get("api/live/{id}/messages") {
        val l = liveOf(id)
        val after = intQuery("after_id")
        LiveMessagesResponse(st.liveMsgs.filter { it.liveId == l.id && it.id > after }.map { chatDto(it) })
    }
    post("api/live/{id}/messages") {
        val l = liveOf(id)
        val text = body(SendLiveMessageRequest::class.java).body.trim().ifEmpty { fail(422, "The body field is required.") }
        val m = LiveMsg(st.nextId(), l.id, me.id, text, now()).also { st.liveMsgs += it }
        SendLiveMessageResponse(chatDto(m))
    }
}
