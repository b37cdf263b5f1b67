/*
 * The admin panel in Settings against the stand-in server (users, moderation,
 * invites), and the ApiService calls no screen uses.
 */
package com.ralmeria.social.shell

import android.content.ClipboardManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.CreateAlbumRequest
import com.ralmeria.social.data.GrantTokensRequest
import com.ralmeria.social.data.LoginRequest
import com.ralmeria.social.data.PushRegisterRequest
import com.ralmeria.social.data.StartConversationRequest
import com.ralmeria.social.data.UploadSettingsRequest
import com.ralmeria.social.data.VideoRoomSettingsRequest
import com.ralmeria.social.ui.SettingsScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/**
 * Drives the settings admin panel with the `alice` token and checks each action against the admin
 * endpoints. It also calls `ApiService` methods directly.
 */
@RunWith(RobolectricTestRunner::class)
class AdminPanelTest {
    // Stops the server once the rule below has closed the screens: a call of theirs that failed on
    // a stopped server would go on on OkHttp's thread and write its state after the test ended.
    @get:Rule(order = 0) val serverStop = object : ExternalResource() {
        override fun after() { if (::server.isInitialized) server.stop() }
    }
    @get:Rule(order = 1) val rule = createComposeRule()
    private lateinit var server: StubServer
    private lateinit var alice: String
    /**
     * Compose state read inside `panel`'s content, so assigning it recomposes `SettingsScreen`
     * with the new token.
     */
    private var token by mutableStateOf("")

    @Before fun start() {
        server = StubServer().start()
        Api.setBaseUrl(server.url)
        alice = login("alice")
    }

    private fun login(who: String) = runBlocking { Api.service.login(LoginRequest("$who@example.com", "$who-pass")).token }
    private fun users() = runBlocking { Api.service.adminUsers("Bearer $alice") }
    private fun reports() = runBlocking { Api.service.adminReports("Bearer $alice") }
    /**
     * With `sub`, a node counts when its text contains `text`. Without it, the whole text must
     * match.
     */
    private fun count(text: String, sub: Boolean = false) = rule.onAllNodesWithText(text, sub).fetchSemanticsNodes().size
    private fun waitText(text: String) = rule.waitUntil(10_000) { count(text, true) > 0 }
    /**
     * `i` picks among nodes sharing the text in semantics order. Scrolling first brings panel
     * items below the fold into view before the click.
     */
    private fun click(text: String, i: Int = 0) = rule.onAllNodesWithText(text)[i].performScrollTo().performClick()

    private fun panel(t: String) {
        token = t
        // `key(token)` discards remembered state whenever the token changes, so the screen loads
        // from scratch for the new user.
        rule.setContent { key(token) { SettingsScreen(token, {}, {}, {}) } }
    }

    @Test fun panelIsForAdminsOnlyAndApprovesChangesRoleAndDeletesUsers() {
        panel(login("bob"))
        waitText("Log out")
        // A fixed pause is used because leaving the panel out changes nothing on screen to wait
        // for. `waitForIdle` then lets a late recomposition land before counting.
        Thread.sleep(1_500) // the member's `me` answers; no panel follows it
        rule.waitForIdle()
        // Whole-text matching, so only a node reading exactly Admin counts.
        assertEquals(0, count("Admin"))

        // Switching to the admin token gives a fresh composition through `key`.
        token = alice
        waitText("Dave Pending")
        click("Approve") // pending users come first: Dave
        // The click is done once a single Approve button is left.
        rule.waitUntil(10_000) { count("Approve") == 1 }
        assertEquals("approved", users().approved.single { it.name == "Dave Pending" }.status)
        // A failed login throws out of `runBlocking` and fails the test, so this checks that the
        // approved account can sign in.
        login("dave")

        click("Make admin") // the approved list: Alice (admin), Bob, ...
        // Three Make admin buttons are left once `bob` has become an admin.
        rule.waitUntil(10_000) { count("Make admin") == 3 }
        assertEquals("admin", users().approved.single { it.name == "Bob Member" }.role)

        rule.onAllNodesWithText("Delete").onLast().performScrollTo().performClick() // Erin, the last rejected
        waitText("Erin Rejected was deleted.")
        // Deleting the last rejected user leaves the rejected list empty.
        assertTrue(users().rejected.isEmpty())
    }

    @Test fun moderationResolvesAndDismissesPostReportsAndDeletesReportedMessages() {
        panel(alice)
        waitText("Buy cheap followers")
        click("Resolve") // the post report comes before the message report
        rule.waitUntil(10_000) { count("Delete post") == 0 }
        assertTrue(reports().postReports.isEmpty())
        // Resolving removes the report, but the post itself stays in the moderation list.
        assertEquals(1, runBlocking { Api.service.adminModerationPosts("Bearer $alice") }.posts.size)

        click("Delete message")
        rule.waitUntil(10_000) { count("Delete message") == 0 }
        // Conversation 1, as seen by `bob`, has no messages left after the delete.
        assertTrue(runBlocking { Api.service.messages("Bearer ${login("bob")}", 1) }.messages.isEmpty())

        server.stop() // a fresh seed for the same post report, to dismiss it
        // The old token belonged to the stopped server, so the client is pointed at the new one
        // and `alice` logs in again.
        server = StubServer().start()
        Api.setBaseUrl(server.url)
        alice = login("alice")
        // Assigning the new token recomposes a fresh panel through `key`.
        token = alice
        waitText("Buy cheap followers")
        click("Dismiss")
        rule.waitUntil(10_000) { count("Delete post") == 0 }
        assertTrue(reports().postReports.isEmpty())
        // Dismiss touches only the post report, and the message report of the fresh server stays.
        assertEquals(1, reports().messageReports.size)
    }

    @Test fun invitesAreGeneratedToTheClipboardAndEmailed() {
        panel(alice)
        waitText("Generate invite link")
        click("Generate invite link")
        waitText("Generated & copied invite link")
        val code = runBlocking { Api.service.adminInvites("Bearer $alice") }.invites.single().code
        val clip = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ClipboardManager::class.java)!!
        // `server.url` is joined with no separator, so it ends in a slash here.
        assertEquals("${server.url}register?invite=$code", clip.primaryClip!!.getItemAt(0).text.toString())
        waitText(code)

        click("Email invite") // an empty address, which the server refuses
        waitText("Failed to email invite")
        rule.onNodeWithText("Invite email").performScrollTo().performTextInput("newbie@example.com")
        click("Email invite")
        waitText("Invite emailed to newbie@example.com.")
        // Two invites: the generated one and the emailed one. The attempt with an empty address
        // added none.
        assertEquals(2, runBlocking { Api.service.adminInvites("Bearer $alice") }.invites.size)
        // At most one node shows the address, which is the success message, so the input no longer
        // holds it.
        assertFalse(count("newbie@example.com", true) > 1) // the field was cleared
    }

    /**
     * The whole body runs in `runBlocking`, so each suspend call finishes before the next.
     */
    @Test fun callsNoScreenUsesReachTheServer() = runBlocking {
        val a = "Bearer $alice"
        val b = "Bearer ${login("bob")}"
        val push = Api.service.pushConfig(b)
        Api.service.registerPush(b, PushRegisterRequest(endpoint = "https://push.example/bob"))
        // Registering a push endpoint leaves the push config token unchanged.
        assertEquals(push.token, Api.service.pushConfig(b).token)

        val album = Api.service.createAlbum(a, CreateAlbumRequest("Trip")).id
        // User id 2 is added through `StartConversationRequest`. The `bob` album list showing the
        // album next means 2 is the `bob` user id on this server, the same id granted tokens
        // below.
        Api.service.addAlbumMember(a, album, StartConversationRequest(2))
        assertTrue(Api.service.albums(b).albums.any { it.id == album })
        Api.service.leaveAlbum(b, album)
        assertFalse(Api.service.albums(b).albums.any { it.id == album })

        // A null balance counts as zero.
        val before = Api.service.me(b).user.tokenBalance ?: 0
        Api.service.adminGrantTokens(a, 2, GrantTokensRequest(25))
        // Starting from 0, for example, the balance reads 25.
        assertEquals(before + 25, Api.service.me(b).user.tokenBalance)

        Api.service.adminUpdateUploadSettings(a, UploadSettingsRequest(7))
        // Arguments are positional. The checks below read back only `maxParticipantsPerRoom` as 8
        // and `userCanCreateRooms` as false.
        Api.service.adminUpdateVideoRoomSettings(
            a, VideoRoomSettingsRequest(true, true, false, true, false, 3, 8, 30, true, false, true)
        )
        val settings = Api.service.adminSettings(a)
        assertEquals(7, settings.uploadMaxMb)
        assertEquals(8, settings.videoRooms.maxParticipantsPerRoom)
        assertFalse(settings.videoRooms.userCanCreateRooms)
    }
}
