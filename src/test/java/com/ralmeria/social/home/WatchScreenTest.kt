/*
 * WatchScreen: the video feed, like and follow on the visible video, and paging on
 * to the server's second page (pages hold ten) as the viewer swipes near the end.
 */
package com.ralmeria.social.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.ralmeria.social.ui.WatchScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class WatchScreenTest : HomeTestBase() {
    @Test fun pagesLikesAndFollows() {
        val bob = login("bob")
        val carol = login("carol")
        runBlocking { for (i in 1..11) api.createPostMultipart(carol, text("clip $i"), file("clip$i.mp4", "video/mp4")) }
        show { WatchScreen(bob.token()) {} }
        waitFor("clip 11")
        rule.onNodeWithText("🤍").performClick()
        waitFor("❤️")
        rule.onNodeWithText("Follow").performClick()
        waitGone(shown("Follow"))
        val first = runBlocking { api.videosForYou(bob).posts.first() }
        assertEquals(Triple("clip 11", "like", true), Triple(first.body, first.myReaction, first.authorIsFollowing))

        // "clip 1" is the only video on the second page.
        repeat(10) { rule.onRoot().performTouchInput { swipeUp() } }
        waitFor("clip 1")
    }

    @Test fun aFailedFirstPageShowsItsErrorAndRetryLoadsIt() {
        runBlocking { api.createPostMultipart(login("carol"), text("clip"), file("clip.mp4", "video/mp4")) }
        var token by mutableStateOf("expired")
        show { WatchScreen(token) {} }
        waitFor("Couldn't load videos.")
        token = login("bob").token()
        rule.onNodeWithText("Retry").performClick()
        waitFor("clip")
    }
}
