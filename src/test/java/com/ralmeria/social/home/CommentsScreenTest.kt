/*
 * CommentsScreen: the post on top, reacting to a comment, a reply, deleting one's
 * own comment (Delete only on one's own), and a comment with a picked image.
 */
package com.ralmeria.social.home

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.ralmeria.social.data.AddCommentRequest
import com.ralmeria.social.data.CreatePostRequest
import com.ralmeria.social.ui.CommentsScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CommentsScreenTest : HomeTestBase() {
    @Test fun reactReplyDeleteAndImageComment() {
        val bob = login("bob")
        val carol = login("carol")
        // Carol creates a post and adds the only comment; the API takes the "Bearer " token, and
        // the screen takes it without that prefix.
        val post = runBlocking {
            api.createPost(carol, CreatePostRequest("Discuss this")).post.also {
                api.addComment(carol, it.id, AddCommentRequest("Carol's take"))
            }
        }
        fun thread() = runBlocking { api.comments(bob, post.id).comments }
        show { CommentsScreen(bob.token(), post) {} }
        waitFor("Discuss this")
        waitFor("Carol's take")
        // The only comment is Carol's, so no Delete is shown.
        rule.onAllNodesWithText("Delete").assertCountEquals(0)
        rule.onNodeWithText("Like (0)").performClick()
        waitFor("Like (1)")

        rule.onNodeWithText("Reply").performClick()
        waitFor("Replying to Carol Member")
        rule.onNode(hasSetTextAction()).performTextInput("I agree")
        rule.onNodeWithText("Send").performClick()
        waitFor("I agree")
        // The thread lists Carol's top-level comment first (parentId null), then Bob's reply,
        // whose parentId is her comment's id.
        assertEquals(listOf(null, thread()[0].id), thread().map { it.parentId })
        // Bob's reply is the only comment with Delete.
        rule.onNodeWithText("Delete").performClick()
        waitGone(shown("I agree"))

        rule.onNodeWithText("🖼").performClick()
        waitFor("🖼 Image attached (tap to remove)")
        rule.onNodeWithText("Send").performClick()
        waitGone(hasText("🖼 Image attached (tap to remove)"))
        // Scrolls the list until the image comment is on screen.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription("Photo"))
        // Once the reply is deleted, the thread has two comments: Carol's, which holds the like
        // from above, and the image comment with no parent.
        val (carols, image) = thread()
        assertEquals(listOf(1, null, "image"), listOf(carols.likes, image.parentId, image.mediaType))
    }
}
