/*
 * Stand-in for the app's backend server, written from the app's own calls (data/ApiService.kt and
 * the DTOs beside it). This file holds the in-memory state: the records, the seed loader that fills
 * them from seed.json, and the functions that turn records into the app's own DTO classes.
 */
package stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ralmeria.social.data.CommentDto
import com.ralmeria.social.data.MessageDto
import com.ralmeria.social.data.NamedUserDto
import com.ralmeria.social.data.PostDto
import com.ralmeria.social.data.ReactResponse
import com.ralmeria.social.data.UserDto
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit

internal class User(
    val id: Int, var name: String, val email: String, val password: String,
    var role: String, var status: String, val createdAt: String, var tokens: Int = 0,
)
internal class Post(val id: Int, val authorId: Int, var body: String, val mediaUrl: String?, val mediaType: String?, val createdAt: String) {
    val reactions = linkedMapOf<Int, String>()
}
internal class Comment(
    val id: Int, val postId: Int, val authorId: Int, val parentId: Int?, val body: String,
    val mediaUrl: String?, val mediaType: String?, val createdAt: String,
) { val reactions = linkedMapOf<Int, String>() }
internal class Conv(val id: Int, val a: Int, val b: Int) { fun other(me: Int) = if (a == me) b else a }
internal class Msg(val id: Int, val convId: Int, val senderId: Int, val body: String?, val mediaUrl: String?, val mediaType: String?, val createdAt: String)
internal class Story(val id: Int, val userId: Int, val url: String, val caption: String?, val createdAt: Instant)
internal class Group(val id: Int, val name: String, val ownerId: Int) {
    val members = linkedSetOf<Int>()
    val lastRead = mutableMapOf<Int, Int>()
}
internal class GroupMsg(val id: Int, val groupId: Int, val senderId: Int, val body: String, val createdAt: String)
internal class Album(val id: Int, val name: String, val ownerId: Int) { val members = linkedSetOf<Int>() }
internal class Photo(val id: Int, val albumId: Int, val uploaderId: Int, val url: String, val caption: String?, val createdAt: String)
internal class Event(val id: Int, val title: String, val description: String?, val location: String?, val startsAt: String, val ownerId: Int) {
    val rsvps = linkedMapOf<Int, String>()
}
internal class Room(val id: Int, val title: String, val ownerId: Int, val allowed: Set<Int>?, val convId: Int?) {
    var status = "active"
    val participants = linkedMapOf<Int, String>()
    val lastSeen = mutableMapOf<Int, Instant>()
}
internal class Signal(val id: Int, val roomId: Int, val from: Int, val to: Int?, val type: String, val payload: JsonObject?)
internal class Live(val id: Int, val userId: Int, val title: String?, val startedAt: String)
internal class LiveMsg(val id: Int, val liveId: Int, val userId: Int, val body: String, val createdAt: String)
internal class Note(val id: Int, val userId: Int, val title: String, val body: String, val url: String, val createdAt: String)
internal class Invite(val id: Int, val code: String, val email: String?, val createdAt: String)
internal class Report(val id: Int, val targetId: Int, val reporterId: Int, val reason: String?, val createdAt: String) { var status = "open" }
internal class Upload(val bytes: ByteArray, val type: String)

internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/** Everything the server knows; every request runs under this object's lock. */
internal class State {
    private var seq = 100
    fun nextId() = ++seq

    val users = linkedMapOf<Int, User>()
    val tokens = mutableMapOf<String, Int>()
    val pushTokens = mutableMapOf<Int, String>()
    val follows = mutableSetOf<Pair<Int, Int>>() // follower to followed
    val posts = mutableListOf<Post>()
    val comments = mutableListOf<Comment>()
    val convs = mutableListOf<Conv>()
    val msgs = mutableListOf<Msg>()
    val stories = mutableListOf<Story>()
    val groups = mutableListOf<Group>()
    val groupMsgs = mutableListOf<GroupMsg>()
    val albums = mutableListOf<Album>()
    val photos = mutableListOf<Photo>()
    val events = mutableListOf<Event>()
    val rooms = mutableListOf<Room>()
    val signals = mutableListOf<Signal>()
    val lives = mutableListOf<Live>()
    val liveMsgs = mutableListOf<LiveMsg>()
    val notes = mutableListOf<Note>()
    val invites = mutableListOf<Invite>()
    val postReports = mutableListOf<Report>()
    val msgReports = mutableListOf<Report>()
    val pushEndpoints = mutableMapOf<Int, String?>()
    val uploads = java.util.concurrent.ConcurrentHashMap<String, Upload>()
    var uploadMaxMb = 20
    var roomSettings = com.ralmeria.social.data.VideoRoomSettingsDto()

    fun name(id: Int?) = users[id]?.name ?: "Deleted user"
    fun named(id: Int) = NamedUserDto(id, name(id))
    fun approved() = users.values.filter { it.status == "approved" }

    fun notify(userId: Int, title: String, body: String, url: String) {
        if (users.containsKey(userId)) notes += Note(nextId(), userId, title, body, url, now())
    }

    fun userDto(u: User) = UserDto(u.id, u.name, u.email, u.role, u.tokens, "user-${u.id}")

    fun postDto(p: Post, me: Int) = PostDto(
        id = p.id, author = name(p.authorId), authorId = p.authorId, body = p.body,
        likes = p.reactions.values.count { it == "like" }, dislikes = p.reactions.values.count { it == "dislike" },
        comments = comments.count { it.postId == p.id }, myReaction = p.reactions[me],
        mediaUrl = p.mediaUrl, mediaType = p.mediaType,
        authorIsFollowing = (me to p.authorId) in follows, createdAt = p.createdAt,
    )

    fun commentDto(c: Comment, me: Int) = CommentDto(
        id = c.id, author = name(c.authorId), authorId = c.authorId, parentId = c.parentId, body = c.body,
        mediaUrl = c.mediaUrl, mediaType = c.mediaType,
        likes = c.reactions.values.count { it == "like" }, dislikes = c.reactions.values.count { it == "dislike" },
        myReaction = c.reactions[me], createdAt = c.createdAt,
    )

    fun msgDto(m: Msg, me: Int) = MessageDto(m.id, m.senderId, name(m.senderId), m.senderId == me, m.body, m.mediaUrl, m.mediaType, m.createdAt)

    /** The same reaction again takes it back; another one replaces it. */
    fun react(reactions: MutableMap<Int, String>, me: Int, type: String): ReactResponse {
        if (reactions[me] == type) reactions.remove(me) else reactions[me] = type
        val counts = reactions.values.groupingBy { it }.eachCount()
        return ReactResponse(counts["like"] ?: 0, counts["dislike"] ?: 0, counts, reactions[me])
    }

    fun deletePost(p: Post) {
        posts.remove(p)
        comments.removeAll { it.postId == p.id }
        postReports.filter { it.targetId == p.id && it.status == "open" }.forEach { it.status = "resolved" }
    }

    fun deleteMsg(m: Msg) {
        msgs.remove(m)
        msgReports.filter { it.targetId == m.id && it.status == "open" }.forEach { it.status = "resolved" }
    }

    /** Reads the plain seed file: accounts, posts, conversations, reports and live streams. */
    fun load(seed: File) {
        val root = JsonParser.parseString(seed.readText()).asJsonObject
        fun arr(k: String) = root.getAsJsonArray(k)?.map { it.asJsonObject } ?: emptyList()
        fun JsonObject.s(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString
        fun JsonObject.i(k: String) = get(k).asInt.also { seq = maxOf(seq, it) }
        fun JsonObject.at() = s("created_at") ?: now()
        fun uid(email: String?) = users.values.first { it.email == email }.id
        for (u in arr("users")) {
            users[u.i("id")] = User(u.i("id"), u.s("name")!!, u.s("email")!!, u.s("password")!!, u.s("role") ?: "member", u.s("status") ?: "approved", u.at())
        }
        for (p in arr("posts")) posts += Post(p.i("id"), uid(p.s("author")), p.s("body") ?: "", null, null, p.at())
        for (c in arr("conversations")) {
            val pair = c.getAsJsonArray("between").map { uid(it.asString) }
            val conv = Conv(c.i("id"), pair[0], pair[1]).also { convs += it }
            for (m in c.getAsJsonArray("messages")?.map { it.asJsonObject } ?: emptyList()) {
                msgs += Msg(m.i("id"), conv.id, uid(m.s("from")), m.s("body"), null, null, m.at())
            }
        }
        for (r in arr("post_reports")) postReports += Report(r.i("id"), r.i("post_id"), uid(r.s("reporter")), r.s("reason"), r.at())
        for (r in arr("message_reports")) msgReports += Report(r.i("id"), r.i("message_id"), uid(r.s("reporter")), r.s("reason"), r.at())
        for (l in arr("live_streams")) {
            val live = Live(l.i("id"), uid(l.s("user")), l.s("title"), l.s("started_at") ?: now()).also { lives += it }
            for (m in l.getAsJsonArray("chat")?.map { it.asJsonObject } ?: emptyList()) {
                liveMsgs += LiveMsg(m.i("id"), live.id, uid(m.s("from")), m.s("body") ?: "", m.at())
            }
        }
    }
}
