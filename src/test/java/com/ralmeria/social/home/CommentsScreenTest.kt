/*
 * Job 11 through CommentsScreen: the post on top, a comment and a reply, a comment with a picked
 * image, reacting to a comment and deleting one's own (Delete only on one's own comments).
 */
package com.ralmeria.social.home

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ralmeria.social.data.AddCommentRequest
import com.ralmeria.social.data.CreatePostRequest
import com.ralmeria.social.ui.CommentsScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CommentsScreenTest : HomeTestBase() {
    @Test fun threadRepliesImageReactAndDelete() {
        val bob = login("bob")
        val carol = login("carol")
        val post = runBlocking {
            api.createPost(carol, CreatePostRequest("Discuss this")).post.also {
                api.addComment(carol, it.id, AddCommentRequest("Carol's take"))
            }
        }
        show { CommentsScreen(bob.token(), post) {} }
        waitFor("Discuss this")
        waitFor("Carol's take")
        rule.onAllNodesWithText("Delete").assertCountEquals(0)

        rule.onAllNodesWithText("Reply")[0].performClick()
        waitFor("Replying to Carol Member")
        rule.onNode(hasSetTextAction()).performTextInput("I agree")
        rule.onNodeWithText("Send").performClick()
        waitFor("I agree")
        rule.onNodeWithText("🖼").performClick()
        waitFor("🖼 Image attached (tap to remove)")
        rule.onNodeWithText("Send").performClick()
        waitFor(hasContentDescription("Photo"))
        val thread = runBlocking { api.comments(bob, post.id).comments }
        assertEquals(listOf(null, thread[0].id, null), thread.map { it.parentId })
        assertEquals("image", thread[2].mediaType)

        rule.onAllNodesWithText("Like (0)")[0].performClick()
        waitFor("Like (1)")
        // Bob's two comments have Delete; the reply goes first in thread order.
        rule.onAllNodesWithText("Delete").assertCountEquals(2)
        rule.onAllNodesWithText("Delete")[0].performClick()
        waitGone(shown("I agree"))
        assertEquals(listOf("Carol's take", ""), runBlocking { api.comments(bob, post.id).comments.map { it.body } })
        assertEquals(1, runBlocking { api.comments(carol, post.id).comments[0].likes })
    }
}
