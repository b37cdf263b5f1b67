/*
 * DiscoverScreen: the For You tab's error and Retry, following an author from a
 * card (every card of that author follows), the Friends tab before and after, and opening a post's
 * comments.
 */
package com.ralmeria.social.home

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.CreatePostRequest
import com.ralmeria.social.data.PostDto
import com.ralmeria.social.ui.DiscoverScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DiscoverScreenTest : HomeTestBase() {
    @Test fun tabsFollowAndComments() {
        val bob = login("bob")
        var opened: PostDto? = null
        // Nothing listens on port 1, so the first load fails and shows the error.
        Api.setBaseUrl("http://127.0.0.1:1/")
        show { DiscoverScreen(bob.token()) { opened = it } }
        waitFor("Couldn't load this tab.")
        // The screen now reaches the server again, and Retry loads the posts.
        Api.setBaseUrl(server.url)
        rule.onNodeWithText("Retry").performClick()
        waitFor("Buy cheap followers at my shop!")

        rule.onNodeWithText("Friends").performClick()
        // Before any follow, Friends shows only its empty-state text.
        waitFor("Follow people to see their posts here.")
        rule.onNodeWithText("For You").performClick()
        waitFor("Takipçi")
        // Following the author changes the card's label from "Takipçi" to "Takip", and the
        // followed author's post then shows under Friends.
        rule.onNodeWithText("Takipçi").performClick()
        waitFor("Takip")
        rule.onNodeWithText("Friends").performClick()
        waitFor("Buy cheap followers at my shop!")
        // Tapping "Yorum 0" passes the card's PostDto to the callback.
        rule.onNodeWithText("Yorum 0").performClick()
        assertEquals("Buy cheap followers at my shop!", opened?.body)
    }

    @Test fun followingFromOneCardFollowsOnEveryCardOfThatAuthor() {
        val bob = login("bob")
        runBlocking { api.createPost(login("carol"), CreatePostRequest("Second post by Carol")) }
        show { DiscoverScreen(bob.token()) {} }
        waitFor("Second post by Carol")
        // Carol now has two cards. Following from the first must switch the labels on both.
        rule.onAllNodesWithText("Takipçi")[0].performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Takip").fetchSemanticsNodes().size == 2 }
    }
}
