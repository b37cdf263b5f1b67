/*
 * Stand-in for the app's backend server, written from the app's own calls (data/ApiService.kt and
 * the DTOs beside it). This file answers sign-in, posts and feeds, reactions, comments, follows,
 * profiles, people and stories.
 */
package stubserver

import com.ralmeria.social.data.AddCommentRequest
import com.ralmeria.social.data.AddCommentResponse
import com.ralmeria.social.data.CommentsResponse
import com.ralmeria.social.data.CreatePostRequest
import com.ralmeria.social.data.CreatePostResponse
import com.ralmeria.social.data.CreateStoryResponse
import com.ralmeria.social.data.FeedResponse
import com.ralmeria.social.data.FollowResponse
import com.ralmeria.social.data.LoginRequest
import com.ralmeria.social.data.LoginResponse
import com.ralmeria.social.data.MeResponse
import com.ralmeria.social.data.PeopleResponse
import com.ralmeria.social.data.PersonDto
import com.ralmeria.social.data.PostResponse
import com.ralmeria.social.data.ProfileResponse
import com.ralmeria.social.data.ProfileUserDto
import com.ralmeria.social.data.ReactRequest
import com.ralmeria.social.data.StoriesResponse
import com.ralmeria.social.data.StoryDto
import com.ralmeria.social.data.StoryUserDto
import com.ralmeria.social.data.UpdatePostRequest
import com.ralmeria.social.data.UserStoriesResponse
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

internal fun Call.postOf(id: Int) = st.posts.firstOrNull { it.id == id } ?: fail(404, "Post not found.")
internal fun Call.userOf(id: Int) = st.users[id] ?: fail(404, "User not found.")

private fun Call.feed(filter: (Post) -> Boolean): FeedResponse {
    val (items, next) = page(st.posts.filter(filter).sortedByDescending { it.id })
    return FeedResponse(items.map { st.postDto(it, me.id) }, next)
}

internal fun Call.mediaType(p: Part) = if (srv.typeOf(p).startsWith("video")) "video" else "image"

private fun Call.storyDto(s: Story) =
    StoryDto(s.id, s.url, s.caption, s.createdAt.toString(), s.createdAt.plus(Duration.ofHours(24)).toString())

private fun Call.liveStories() = st.stories.filter { it.createdAt.plus(Duration.ofHours(24)).isAfter(Instant.now()) }

internal fun StubServer.social() {
    post("api/login", open = true) {
        val r = body(LoginRequest::class.java)
        val u = synchronized(st) { st.users.values.firstOrNull { it.email.equals(r.email.trim(), true) && it.password == r.password } }
            ?: fail(401, "These credentials do not match our records.")
        if (u.status != "approved") fail(403, "Your account is ${u.status}; it can't sign in until an admin approves it.")
        val token = UUID.randomUUID().toString()
        synchronized(st) { st.tokens[token] = u.id; LoginResponse(token, st.userDto(u)) }
    }
    get("api/me") { MeResponse(st.userDto(me)) }
    post("api/logout") {
        st.tokens.remove(token)
        mapOf("ok" to true)
    }

    get("api/feed") { feed { true } }
    get("api/discover/for-you") { feed { it.authorId != me.id } }
    get("api/discover/friends") { feed { (me.id to it.authorId) in st.follows } }
    get("api/videos/for-you") { feed { it.mediaType == "video" } }

    post("api/posts") {
        val p = if (isMultipart()) {
            val f = file()
            Post(st.nextId(), me.id, text("content")?.trim().orEmpty(), srv.store(f), mediaType(f), now())
        } else {
            val text = body(CreatePostRequest::class.java).content.trim()
            if (text.isEmpty()) fail(422, "The content field is required.")
            Post(st.nextId(), me.id, text, null, null, now())
        }
        st.posts += p
        CreatePostResponse(st.postDto(p, me.id))
    }
    get("api/posts/{id}") { PostResponse(st.postDto(postOf(id), me.id)) }
    post("api/posts/{id}/update") {
        val p = postOf(id)
        if (p.authorId != me.id) fail(403, "You can only edit your own posts.")
        val text = body(UpdatePostRequest::class.java).content.trim()
        if (text.isEmpty() && p.mediaUrl == null) fail(422, "The content field is required.")
        p.body = text
        PostResponse(st.postDto(p, me.id))
    }
    post("api/posts/{id}/delete") {
        val p = postOf(id)
        if (p.authorId != me.id) fail(403, "You can only delete your own posts.")
        st.deletePost(p)
        mapOf("ok" to true)
    }
    post("api/posts/{id}/react") {
        val type = body(ReactRequest::class.java).type.trim().ifEmpty { fail(422, "The type field is required.") }
        st.react(postOf(id).reactions, me.id, type)
    }

    get("api/posts/{id}/comments") {
        postOf(id)
        CommentsResponse(st.comments.filter { it.postId == id }.map { st.commentDto(it, me.id) })
    }
    post("api/posts/{id}/comments") {
        val post = postOf(id)
        val c = if (isMultipart()) {
            val f = file()
            val parent = text("parent_id")?.trim()?.toIntOrNull()?.takeIf { it > 0 }
            Comment(st.nextId(), id, me.id, parent, text("body")?.trim().orEmpty(), srv.store(f), mediaType(f), now())
        } else {
            val r = body(AddCommentRequest::class.java)
            if (r.body.isBlank()) fail(422, "The body field is required.")
            Comment(st.nextId(), id, me.id, r.parentId, r.body.trim(), null, null, now())
        }
        if (c.parentId != null && st.comments.none { it.id == c.parentId && it.postId == id }) fail(422, "The parent comment is not on this post.")
        st.comments += c
        val text = "${me.name}: ${c.body.ifEmpty { "Photo" }}"
        if (post.authorId != me.id) st.notify(post.authorId, "New comment on your post", text, "/posts/$id")
        val parentAuthor = st.comments.firstOrNull { it.id == c.parentId }?.authorId
        if (parentAuthor != null && parentAuthor != me.id && parentAuthor != post.authorId) {
            st.notify(parentAuthor, "New reply to your comment", text, "/posts/$id")
        }
        AddCommentResponse(st.commentDto(c, me.id))
    }
    post("api/comments/{id}/react") {
        val c = st.comments.firstOrNull { it.id == id } ?: fail(404, "Comment not found.")
        st.react(c.reactions, me.id, body(ReactRequest::class.java).type.trim().ifEmpty { fail(422, "The type field is required.") })
    }
    post("api/comments/{id}/delete") {
        val c = st.comments.firstOrNull { it.id == id } ?: fail(404, "Comment not found.")
        if (c.authorId != me.id) fail(403, "You can only delete your own comments.")
        st.comments.removeAll { it.id == id || it.parentId == id }
        mapOf("ok" to true)
    }

    get("api/users/{id}") {
        val u = userOf(id)
        val user = ProfileUserDto(
            u.id, u.name, isMe = u.id == me.id, isFollowing = (me.id to u.id) in st.follows,
            followersCount = st.follows.count { it.second == u.id }, followingCount = st.follows.count { it.first == u.id },
        )
        ProfileResponse(user, st.posts.filter { it.authorId == u.id }.sortedByDescending { it.id }.map { st.postDto(it, me.id) })
    }
    post("api/users/{id}/follow") {
        val u = userOf(id)
        if (u.id == me.id) fail(422, "You can't follow yourself.")
        val edge = me.id to u.id
        val following = if (edge in st.follows) { st.follows.remove(edge); false } else {
            st.follows += edge
            st.notify(u.id, "New follower", "${me.name} started following you", "/")
            true
        }
        FollowResponse(following, st.follows.count { it.second == u.id })
    }
    get("api/people") {
        PeopleResponse(st.approved().filter { it.id != me.id }.sortedBy { it.name }.map { PersonDto(it.id, it.name) })
    }

    get("api/stories") {
        val owners = liveStories().map { it.userId }.distinct().sortedBy { if (it == me.id) 0 else 1 }
        StoriesResponse(owners.filter { st.users.containsKey(it) }.map { StoryUserDto(it, st.name(it), isMe = it == me.id) })
    }
    get("api/stories/{id}") {
        userOf(id)
        UserStoriesResponse(st.named(id), liveStories().filter { it.userId == id }.map { storyDto(it) })
    }
    post("api/stories") {
        val f = file()
        val s = Story(st.nextId(), me.id, srv.store(f), text("caption")?.trim()?.ifEmpty { null }, Instant.now().truncatedTo(ChronoUnit.SECONDS))
        st.stories += s
        CreateStoryResponse(storyDto(s))
    }
}
