/*
 * FeedScreen (and StoryViewerScreen, opened from its stories bar as MainApp
 * does): the feed's error and Retry, posting text and a picked image, reacting, editing and
 * deleting one's own post, adding a story and viewing another user's stories.
 */
package com.ralmeria.social.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.CreatePostRequest
import com.ralmeria.social.ui.FeedScreen
import com.ralmeria.social.ui.StoryViewerScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedScreenTest : HomeTestBase() {
    @Test fun feedRetriesPostsTextAndImageAndReacts() {
        val bob = login("bob")
        // Nothing listens on port 1, so the first load fails and shows the error.
        Api.setBaseUrl("http://127.0.0.1:1/")
        show { FeedScreen(bob.token(), {}) }
        waitFor("Couldn't load the feed.")
        Api.setBaseUrl(server.url)
        rule.onNodeWithText("Retry").performClick()
        waitFor("Buy cheap followers at my shop!")

        rule.onNode(hasSetTextAction()).performTextInput("Hello, feed")
        rule.onNodeWithText("Post").performClick()
        waitFor("Hello, feed")
        // The picker answers through the base class's registry with the small test file.
        rule.onNodeWithText("Attach photo/video").performClick()
        waitFor("Photo/video attached (tap to remove)")
        rule.onNode(hasSetTextAction()).performTextInput("With a picture")
        rule.onNodeWithText("Post").performClick()
        waitFor("With a picture")
        rule.onNodeWithContentDescription("Photo").assertExists()
        // The feed lists the newest post first.
        val top = runBlocking { api.feed(bob).posts.first() }
        assertEquals("With a picture" to "image", top.body to top.mediaType)

        // Picks the first card's reaction button, scrolled into view. Choosing 👍 stores the
        // reaction "like".
        rule.onAllNodesWithText("🙂  0")[0].performScrollTo().performClick()
        rule.onNodeWithText("👍").performClick()
        waitFor("👍  1")
        assertEquals("like", runBlocking { api.feed(bob).posts.first().myReaction })
    }

    @Test fun ownPostsEditAndDeleteAndStories() {
        val bob = login("bob")
        val carol = login("carol")
        // Bob makes one post, and Carol adds two stories; Carol's id is kept for the check after
        // deleting.
        val carolId = runBlocking {
            api.createPost(bob, CreatePostRequest("Bob's draft"))
            api.createStory(carol, text("Beach day"), file("a.png", "image/png"))
            api.createStory(carol, text("Sunset"), file("b.png", "image/png"))
            api.me(carol).user.id
        }
        var story by mutableStateOf<Pair<Int, String>?>(null)
        // A non-null story shows StoryViewerScreen for that user, and closing it shows the feed
        // again. This is how MainApp opens the viewer.
        show {
            story?.let { (id, name) -> StoryViewerScreen(bob.token(), id, name) { story = null } }
                ?: FeedScreen(bob.token(), {}, { id, name -> story = id to name })
        }
        waitFor("…")
        // Only the own post has the menu; Carol's seeded post has none.
        rule.onAllNodesWithText("…").assertCountEquals(1)
        rule.onNodeWithText("…").performClick()
        rule.onNodeWithText("Edit").performClick()
        // The edit field starts with the current text, and the match finds it by that text.
        rule.onNode(hasSetTextAction() and hasText("Bob's draft")).performTextReplacement("Bob's final")
        rule.onNodeWithText("Save").performClick()
        waitFor("Bob's final")
        rule.onNodeWithText("…").performClick()
        rule.onNodeWithText("Delete").performClick()
        waitGone(shown("Bob's final"))
        // After the delete, every post left in the feed is Carol's.
        assertTrue(runBlocking { api.feed(bob).posts.none { it.authorId != carolId } })

        rule.onNodeWithText("Your story").performClick()
        // "Your story" adds a story from the picked file; the API then lists one of Bob's own.
        rule.waitUntil(10_000) { runBlocking { api.stories(bob).stories.any { it.isMe } } }
        rule.onAllNodesWithText("Carol Member")[0].performClick() // the stories bar comes first
        waitFor("Beach day")
        // Tapping a story moves on to the next. Tapping the last one closes the viewer and returns
        // to the feed.
        rule.onNodeWithContentDescription("Story 1 of 2").performClick()
        waitFor("Sunset")
        rule.onNodeWithContentDescription("Story 2 of 2").performClick()
        waitFor("Your story")
    }
}
