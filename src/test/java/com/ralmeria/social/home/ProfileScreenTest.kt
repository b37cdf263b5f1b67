/*
 * ProfileScreen: another user's header with follow and unfollow, reacting to and
 * opening comments on their posts, and on one's own profile no follow button but Delete.
 */
package com.ralmeria.social.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralmeria.social.data.CreatePostRequest
import com.ralmeria.social.data.PostDto
import com.ralmeria.social.ui.ProfileScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ProfileScreenTest : HomeTestBase() {
    @Test fun followReactCommentsAndOwnDelete() {
        val bob = login("bob")
        val carol = login("carol")
        // Creates the `bob` post before the screen is shown so that it is there when `userId`
        // switches to `bobId`. The pair destructures into both user ids.
        val (bobId, carolId) = runBlocking {
            api.createPost(bob, CreatePostRequest("Bob's own post"))
            api.me(bob).user.id to api.me(carol).user.id
        }
        // This is Compose state, so assigning `bobId` later recomposes the same `ProfileScreen` on
        // the other profile without calling `show` again.
        var userId by mutableStateOf(carolId)
        var opened: PostDto? = null
        show { ProfileScreen(bob.token(), userId, {}) { opened = it } }
        // The header starts at zero both ways, so the single Follow click must raise followers to
        // exactly 1.
        waitFor("0 followers · 0 following")
        rule.onNodeWithText("Follow").performClick()
        waitFor("1 followers · 0 following")
        rule.onNodeWithText("Following").performClick()
        waitFor("0 followers · 0 following")
        rule.onNodeWithText("Follow").assertExists()
        rule.onAllNodesWithText("Delete").assertCountEquals(0)

        rule.onNodeWithText("🙂  0").performClick()
        rule.onNodeWithText("👍").performClick()
        waitFor("👍  1")
        rule.onNodeWithText("Comments (0)").performClick()
        assertEquals("Buy cheap followers at my shop!", opened?.body)

        userId = bobId
        waitFor("Bob's own post")
        rule.onAllNodesWithText("Follow").assertCountEquals(0)
        rule.onNodeWithText("Delete").performClick()
        waitFor("No posts yet.")
        // Confirms that the deletion reached the server and not only the screen.
        assertEquals(0, runBlocking { api.userProfile(bob, bobId).posts.size })
    }
}
