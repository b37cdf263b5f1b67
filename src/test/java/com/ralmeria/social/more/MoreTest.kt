/*
 * Groups, albums, events and live driven through their screens against the stand-in
 * server, wired to each other the way MainApp wires their callbacks.
 */
package com.ralmeria.social.more

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.media3.ui.PlayerView
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.LoginRequest
import com.ralmeria.social.data.SendLiveMessageRequest
import com.ralmeria.social.data.SendMessageRequest
import com.ralmeria.social.ui.AlbumScreen
import com.ralmeria.social.ui.AlbumsScreen
import com.ralmeria.social.ui.EventScreen
import com.ralmeria.social.ui.EventsScreen
import com.ralmeria.social.ui.GroupChatScreen
import com.ralmeria.social.ui.GroupsScreen
import com.ralmeria.social.ui.LiveScreen
import com.ralmeria.social.ui.LiveViewerScreen
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import java.io.File

/**
 * Each test composes screens against a fresh `StubServer` started in `start`. `show` swaps one
 * composition between a list and an item screen through the `open` state.
 */
@RunWith(RobolectricTestRunner::class)
class MoreTest {
    // Stops the server once the rule below has closed the screens: a call of theirs that failed on
    // a stopped server would go on on OkHttp's thread and write its state after the test ended.
    @get:Rule(order = 0) val serverStop = object : ExternalResource() {
        // The `isInitialized` check lets this rule finish even when `start` threw before assigning
        // `server`.
        override fun after() { if (::server.isInitialized) server.stop() }
    }
    /**
     * Order 1 makes this rule inner to `serverStop`, so the activity and its screens close before
     * the server is stopped.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var server: StubServer
    private lateinit var bob: String
    /**
     * Null shows the list, and a pair of id and name shows that item's screen. Being Compose
     * state, setting it from a screen callback recomposes the content built in `show`.
     */
    private var open by mutableStateOf<Pair<Int, String>?>(null)

    @Before fun start() {
        server = StubServer().start()
        // Points the shared `Api` client at this test's server. It must run before any `login`
        // call.
        Api.setBaseUrl(server.url)
        bob = login("bob")
    }

    /**
     * Returns the raw token. Screens take it as is, while direct `Api.service` calls add the
     * Bearer prefix themselves.
     */
    private fun login(who: String) = runBlocking { Api.service.login(LoginRequest("$who@example.com", "$who-pass")).token }

    /**
     * Wraps `waitUntil` with an 8-second default, evaluating `cond` on each poll.
     */
    private fun waitFor(timeout: Long = 8_000, cond: () -> Boolean) = rule.waitUntil(timeout) { cond() }
    // A shown text, not the same words still in an input field.
    private fun waitText(text: String) = waitFor { rule.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

    // A list screen until one of its items is opened, then that item's screen, as MainApp does.
    private fun show(list: @Composable () -> Unit, item: @Composable (Int, String) -> Unit) = rule.setContent {
        // Reading `open` into a local gives the null check and both field reads the same value.
        val o = open
        if (o == null) list() else item(o.first, o.second)
    }

    @Test fun groupCreatedChattedGrownAndLeft() {
        val alice = login("alice")
        val carol = login("carol")
        // Creating a group fires the list's open callback, which switches to `GroupChatScreen`.
        // `onDeleted` goes back to the list by clearing `open`.
        show({ GroupsScreen(bob, { id, name -> open = id to name }) {} }) { id, name ->
            GroupChatScreen(bob, id, name, onBack = {}, onDeleted = { open = null })
        }
        rule.onNodeWithContentDescription("New group").performClick()
        rule.onNodeWithText("Group name").performTextInput("Hikers")
        // Waits for the member picker to load before choosing a member from it.
        waitText("Alice Admin")
        rule.onNodeWithText("Alice Admin").performClick()
        rule.onNodeWithText("Create").performClick()
        waitText("Say hi to the group.")
        // `open` was set by the create callback, so its first value is the new group's id.
        val groupId = open!!.first
        rule.onNodeWithText("Hikers").assertExists()

        // A blank draft is refused: Send stays disabled.
        rule.onNodeWithText("Send").assertIsNotEnabled()
        // A draft of only spaces still counts as blank and keeps Send disabled.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithText("Send").assertIsNotEnabled()
        // Replacement rather than input, so the three spaces do not stay in front of the text.
        rule.onNode(hasSetTextAction()).performTextReplacement("hello group")
        rule.onNodeWithText("Send").performClick()
        waitText("hello group")
        // Read with the `alice` token, a member's, which shows that the message was stored on the
        // server and not only drawn.
        assertEquals(listOf("hello group"), runBlocking { Api.service.groupMessages("Bearer $alice", groupId).messages.map { it.body } })

        // Alice's reply arrives through polling, with her name.
        runBlocking { Api.service.sendGroupMessage("Bearer $alice", groupId, SendMessageRequest("hi bob")) }
        // The reply was sent straight to the server, so only the screen's own polling can bring it
        // in.
        waitText("hi bob")
        rule.onNodeWithText("Alice Admin").assertExists()

        rule.onNodeWithContentDescription("Members").performClick()
        waitText("Carol Member")
        rule.onNodeWithText("Carol Member").performClick()
        // Adding a member is checked through the `carol` group list, polled until it holds
        // `groupId`.
        waitFor { runBlocking { Api.service.groups("Bearer $carol").groups.any { it.id == groupId } } }
        rule.onNodeWithText("Close").performClick()

        rule.onNodeWithContentDescription("Leave group").performClick()
        // The empty-list text shows `bob` no longer belongs to any group.
        waitText("No groups yet. Tap + to start one.")
        // The group had three members (`bob`, `alice` picked at creation, `carol` added), and
        // `bob` left, so 2 remain.
        assertEquals(2, runBlocking { Api.service.groupMessages("Bearer $alice", groupId).group.members.size })
    }

    @Test fun aFailedGroupListShowsItsErrorAndRetryLoadsIt() {
        // Starts with a token the server refuses, so the first load fails. Assigning `bob` then
        // recomposes with a valid token before Retry is pressed.
        var token by mutableStateOf("expired")
        rule.setContent { GroupsScreen(token, { _, _ -> }) {} }
        waitText("Couldn't load groups.")
        token = bob
        rule.onNodeWithText("Retry").performClick()
        waitText("No groups yet. Tap + to start one.")
    }

    @Test fun albumCreatedAndPhotoUploaded() {
        // These exact bytes are later compared with what the photo URL serves.
        val bytes = byteArrayOf(0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0, 0, 0, 0x3b)
        val file = File(rule.activity.cacheDir, "pick.gif").apply { writeBytes(bytes) }
        // Answers every launch at once with the file's Uri, whatever the contract, so Upload photo
        // gets its result without any picker UI.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(code, Uri.fromFile(file))
            }
        }
        // Provided only around `AlbumScreen`, so launches from that screen go to this registry
        // instead of the activity's.
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        show({ AlbumsScreen(bob, { id, name -> open = id to name }) {} }) { id, name ->
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { AlbumScreen(bob, id, name, onBack = {}) }
        }
        waitText("No albums yet. Tap + to make one.")
        rule.onNodeWithContentDescription("New album").performClick()
        rule.onNodeWithText("Album name").performTextInput("Trip")
        waitText("Alice Admin")
        rule.onNodeWithText("Alice Admin").performClick()
        rule.onNodeWithText("Create").performClick()
        waitText("No photos yet. Add the first.")
        rule.onNodeWithText("Trip").assertExists()
        val albumId = open!!.first

        rule.onNodeWithContentDescription("Upload photo").performClick()
        // The empty-album text disappearing is taken as the upload having finished.
        waitFor { rule.onAllNodesWithText("No photos yet. Add the first.").fetchSemanticsNodes().isEmpty() }
        // Alice, a member, sees the photo, and its URL serves the uploaded bytes.
        val url = runBlocking { Api.service.album("Bearer ${login("alice")}", albumId).photos.single().url!! }
        // Fetched with a bare `OkHttpClient` and no Authorization header, then compared byte for
        // byte.
        val served = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)
    }

    @Test fun eventCreatedAndRsvpChanged() {
        // The events callback gives only an id, so the name half of `open` is left empty and
        // ignored by the item lambda.
        show({ EventsScreen(bob, { id -> open = id to "" }) {} }) { id, _ -> EventScreen(bob, id, onBack = {}) }
        waitText("No upcoming events. Tap + to create one.")
        rule.onNodeWithContentDescription("Create event").performClick()
        rule.onNodeWithText("Title *").performTextInput("Picnic")
        rule.onNodeWithText("When *").performTextInput("2026-06-12T18:00:00Z")
        rule.onNodeWithText("Where").performTextInput("Park")
        rule.onNodeWithText("Create").performClick()
        waitText("Organized by Bob Member")
        rule.onNodeWithText("Picnic").assertExists()
        // The screen shows the entered instant without the T separator, the seconds or the zone
        // suffix.
        rule.onNodeWithText("2026-06-12 18:00").assertExists()
        rule.onNodeWithText("📍 Park").assertExists()
        val eventId = open!!.first
        // Read from the server rather than assumed, so the counts below hold whatever the server
        // starts with.
        val before = runBlocking { Api.service.event("Bearer $bob", eventId).event.goingCount }

        rule.onNodeWithText("Going").performClick()
        // Going adds one to the count, for example 0 going becomes 1 going.
        waitText("${before + 1} going")
        waitText("Going: Bob Member")
        rule.onNodeWithText("Maybe").performClick()
        // Switching to Maybe takes that one back, so the count returns to `before`.
        waitText("$before going")
        waitText("Maybe: Bob Member")
        assertEquals("maybe", runBlocking { Api.service.event("Bearer $bob", eventId).event.myRsvp })
    }

    @Test fun liveStreamWatchedAndChattedIn() {
        val carol = login("carol")
        // Opening a stream sets `open` to its id and user. `onEnd` clears it, which brings back
        // the list checked by Live Now at the end.
        show({ LiveScreen(bob, { id, user -> open = id to user }) {} }) { id, user -> LiveViewerScreen(bob, id, user, onEnd = { open = null }) }
        waitText("Carol Member")
        rule.onNodeWithText("Carol Member").performClick()
        // The stream the viewer opened, read for its playback URL and its id.
        val stream = runBlocking { Api.service.liveStream("Bearer $bob", open!!.first).stream }

        // The viewer's PlayerView plays the stream's playback URL.
        fun playerIn(v: View): PlayerView? =
            v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerIn(g.getChildAt(it)) } }
        // `playerIn` searches the view tree depth first for the first `PlayerView`. It runs inside
        // `runOnIdle`, on the UI thread, and is polled until the player has a media item.
        waitFor { rule.runOnIdle { playerIn(rule.activity.window.decorView)?.player?.currentMediaItem } != null }
        val item = playerIn(rule.activity.window.decorView)!!.player!!.currentMediaItem!!
        assertEquals(stream.playbackUrl, item.localConfiguration!!.uri.toString())

        rule.onNode(hasSetTextAction()).performTextInput("hi carol")
        rule.onNodeWithText("Send").performClick()
        // An own message shows as name, colon, text once sent.
        waitText("Bob Member: hi carol")
        // Carol's answer comes in through polling, once.
        runBlocking { Api.service.sendLiveMessage("Bearer $carol", stream.id, SendLiveMessageRequest("thanks bob")) }
        // Arrives through polling. The existing-comment claim of "once" is checked only by this
        // single `waitText`.
        waitText("Carol Member: thanks bob")
        // The own message is still listed after polling merged in the reply.
        rule.onNodeWithText("Bob Member: hi carol").assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        // Close ends viewing through `onEnd`, which clears `open` and shows the live list again.
        waitText("Live Now")
    }

    @Test fun liveChatKeepsAMessageThatCameJustBeforeAnOwnSend() {
        val carol = login("carol")
        // Stream 1 is opened directly, without the list, and its chat already holds a welcome
        // message.
        rule.setContent { LiveViewerScreen(bob, 1, "Carol Member", onEnd = {}) }
        waitText("Carol Member: Welcome to the stream!")
        // Carol's message comes in between two polls, just before Bob sends his.
        runBlocking { Api.service.sendLiveMessage("Bearer $carol", 1, SendLiveMessageRequest("Did you see that bird?")) }
        rule.onNode(hasSetTextAction()).performTextInput("Hi again")
        rule.onNodeWithText("Send").performClick()
        waitText("Bob Member: Hi again")
        // The message that arrived before the send is still shown next to the one sent after it.
        rule.onNodeWithText("Carol Member: Did you see that bird?").assertExists()
    }
}
