/*
 * MainActivity against the stand-in server: sign-in (and a wrong
 * password), a second start going straight in, settings, the notifications switch, sign-out, the
 * notifier posting a new message and its tap opening the conversation, a restarted notifier, a deep
 * link dropped at sign-out, each kind of deep link, and the More entries.
 */
package com.ralmeria.social.shell

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralmeria.social.MainActivity
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.CreateRoomRequest
import com.ralmeria.social.data.LoginRequest
import com.ralmeria.social.data.SendMessageRequest
import com.ralmeria.social.data.TokenStore
import com.ralmeria.social.notify.NotifierService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * Each test drives `MainActivity` through `ActivityScenario`, or `NotifierService` built by
 * Robolectric, against its own server, with the `TokenStore` reset in `start`.
 */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * An empty rule: the tests launch activities themselves and the rule finds their compose
     * hierarchies.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is the preference store the app reads, so saving a token here signs the app in before
     * `launch`.
     */
    private val store = TokenStore(app)
    private lateinit var server: StubServer

    // The preferences outlive a test in this JVM: each test starts signed out on its own server.
    @Before fun start() {
        server = StubServer().start()
        Api.setBaseUrl(server.url)
        // `saveLastNotificationId(0)` resets the id the notifier compares against, so ids from
        // earlier tests do not hide new messages.
        runBlocking { store.clear(); store.saveBaseUrl(server.url); store.setNotificationsEnabled(true); store.saveLastNotificationId(0) }
    }

    // A started activity that stays open keeps its recomposer running into the next tests.
    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun stop() {
        // Closes every scenario kept in `started` before stopping the server.
        started.forEach { it.close() }
        server.stop()
    }

    private fun login(who: String) = runBlocking { Api.service.login(LoginRequest("$who@example.com", "$who-pass")).token }
    /**
     * Stores the token as the saved session, so a later `launch` starts signed in.
     */
    private fun signedIn(who: String) = login(who).also { runBlocking { store.save(it) } }
    /**
     * Extras are int-valued pairs, which covers every deep-link extra used in these tests.
     */
    private fun launch(vararg extras: Pair<String, Int>): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent(*extras)).also { started += it }
    private fun intent(vararg extras: Pair<String, Int>) =
        Intent(app, MainActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }
    private fun has(text: String, sub: Boolean = true) = rule.onAllNodesWithText(text, sub).fetchSemanticsNodes().isNotEmpty()
    /**
     * `sub` defaults to true, so a node only needs to contain the text.
     */
    private fun waitText(text: String, sub: Boolean = true) = rule.waitUntil(15_000) { has(text, sub) }

    @Test fun signInWithWrongPasswordThenRightThenSecondStartGoesStraightIn() {
        val first = launch()
        waitText("Log in")
        rule.onNodeWithText("Email").performTextInput("bob@example.com")
        rule.onNodeWithText("Password").performTextInput("wrong")
        rule.onNodeWithText("Server address").performTextReplacement(server.url)
        rule.onNodeWithText("Log in").performClick()
        waitText("Sign-in failed")
        // The typed email stays in its field after the failed sign-in.
        assertTrue(has("bob@example.com"))
        rule.onNodeWithText("Password").performTextReplacement("bob-pass")
        rule.onNodeWithText("Log in").performClick()
        waitText("Watch")
        // The token saved by the successful sign-in.
        val token = runBlocking { store.tokenFlow.first() }!!
        first.close()

        // Pointing the client elsewhere means that reaching Watch, and the `me` call below, work
        // only if the app set the client from the stored server.
        Api.setBaseUrl("http://127.0.0.1:1/") // the stored server is what the next start uses
        launch()
        waitText("Watch")
        assertFalse(has("Log in"))
        assertEquals("Bob Member", runBlocking { Api.service.me("Bearer $token").user.name })
    }

    @Test fun settingsSaveTheServerAndTokenSwitchTheNotifierAndSignOut() {
        signedIn("bob")
        launch()
        waitText("Watch")
        rule.onNodeWithContentDescription("Settings").performClick()
        waitText("Server address")
        val next = login("bob")
        // Saved without its trailing slash and read back in exactly that form.
        rule.onNodeWithText("Server address").performTextReplacement(server.url.trimEnd('/'))
        rule.onNodeWithText("Token").performTextReplacement(next)
        rule.onNodeWithText("Save").performClick()
        waitText("Saved.")
        assertEquals(server.url.trimEnd('/'), runBlocking { store.baseUrlFlow.first() })
        assertEquals(next, runBlocking { store.tokenFlow.first() })

        val shadow = shadowOf(app)
        // Drains the started-services queue, so the checks below see only starts and stops caused
        // by the switch.
        while (shadow.nextStartedService != null) Unit // MainApp's own start
        rule.onNode(isToggleable()).performClick()
        // Turning the switch off stops `NotifierService` and stores the setting as false.
        rule.waitUntil(5_000) { shadow.nextStoppedService?.component?.className == NotifierService::class.java.name }
        assertFalse(runBlocking { store.notificationsEnabledFlow.first() })
        rule.onNode(isToggleable()).performClick()
        // Turning it back on starts the service again.
        rule.waitUntil(5_000) { shadow.nextStartedService?.component?.className == NotifierService::class.java.name }

        rule.onNodeWithText("Log out").performClick()
        waitText("Log in")
        assertNull(runBlocking { store.tokenFlow.first() })
        // Signing out also stops the notifier.
        assertEquals(NotifierService::class.java.name, shadow.nextStoppedService?.component?.className)
        // The token no longer works on the server after sign-out, so the call throws.
        assertTrue(runCatching { runBlocking { Api.service.me("Bearer $next") } }.isFailure)
    }

    @Test fun notifierPostsANewMessageAndItsTapOpensTheConversation() {
        signedIn("carol")
        runBlocking { Api.service.sendMessage("Bearer ${login("bob")}", 1, SendMessageRequest("See you at noon, Carol")) }
        // Granted so that the service is allowed to post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The service is created without any activity, and `fetch` is called directly.
        val service = Robolectric.buildService(NotifierService::class.java).create().get()
        runBlocking { service.fetch() }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // `single` also proves that exactly one notification carries this text.
        val n = posted.single { it.extras.getString(Notification.EXTRA_TEXT) == "See you at noon, Carol" }
        assertEquals("New message from Bob Member", n.extras.getString(Notification.EXTRA_TITLE))
        runBlocking { service.fetch() } // nothing new since the last one
        // The second fetch posts nothing, so the count stays the same.
        assertEquals(posted.size, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)

        // Launches with the intent saved in the notification's `PendingIntent`, as tapping it
        // would.
        started += ActivityScenario.launch<MainActivity>(shadowOf(n.contentIntent).savedIntent)
        // Text from the conversation's earlier messages shows the conversation screen is open.
        waitText("You will regret this, Bob.")
        assertTrue(has("See you at noon, Carol"))
    }

    @Test fun aRestartedNotifierPostsOnlyNotificationsNewerThanThoseItPosted() {
        signedIn("carol")
        val bob = "Bearer ${login("bob")}"
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // Each call builds a new service instance, so only stored state, such as the last
        // notification id, carries over between fetches.
        fun restartAndFetch() = runBlocking { Robolectric.buildService(NotifierService::class.java).create().get().fetch() }
        runBlocking { Api.service.sendMessage(bob, 1, SendMessageRequest("One")); Api.service.sendMessage(bob, 1, SendMessageRequest("Two")) }
        restartAndFetch()
        // One notification for each of the two messages.
        assertEquals(2, shadowOf(manager).allNotifications.size)
        // Clearing the shown notifications does not make a restart post them again: the next fetch
        // posts 0.
        manager.cancelAll()
        restartAndFetch()
        assertEquals(0, shadowOf(manager).allNotifications.size)
        runBlocking { Api.service.sendMessage(bob, 1, SendMessageRequest("Three")) }
        restartAndFetch()
        // Only the newer message is posted.
        assertEquals("Three", shadowOf(manager).allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun signingOutDropsThePendingDeepLink() {
        signedIn("bob")
        // Starts on conversation 1 through the deep-link extra.
        launch(NotifierService.EXTRA_CONVERSATION to 1)
        waitText("You will regret this, Bob.")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Log out").performClick()
        waitText("Log in")
        rule.onNodeWithText("Email").performTextInput("alice@example.com")
        rule.onNodeWithText("Password").performTextInput("alice-pass")
        rule.onNodeWithText("Log in").performClick()
        waitText("Buy cheap followers at my shop!") // the Home tab's feed
        // This text missing shows that the other user was not taken into conversation 1 after
        // signing in.
        assertFalse(has("Say hi."))
    }

    @Test fun deepLinksOpenTheTabPostAndCallRoomAndFallBackWhenTheTargetIsGone() {
        signedIn("bob")
        val room = runBlocking { Api.service.createRoom("Bearer ${login("carol")}", CreateRoomRequest("Planning call")) }.id
        // Tab 4 is the one that shows the Discover entry.
        val s = launch(NotifierService.EXTRA_TAB to 4)
        waitText("Discover")
        // Delivers a new intent to the running activity, the way a link arrives while the app is
        // open.
        fun open(vararg extras: Pair<String, Int>) = s.onActivity { it.onNewIntent(intent(*extras)) }
        open(NotifierService.EXTRA_POST to 1)
        waitText("Buy cheap followers at my shop!")
        // Whole-text match, so only a node reading exactly Comments counts.
        assertTrue(has("Comments", sub = false))
        // A post id the server lacks falls back to the Home tab.
        open(NotifierService.EXTRA_POST to 999)
        waitText("Home", sub = false)
        open(NotifierService.EXTRA_POST to 1) // the same link again opens again
        waitText("Comments", sub = false)
        open(NotifierService.EXTRA_CALL_ROOM to room)
        // Either the starting text or the Flip control shows that the call screen opened.
        rule.waitUntil(15_000) { has("Starting call…") || has("Flip") }
        open(NotifierService.EXTRA_CALL_ROOM to 999)
        // A missing room falls back to the Video tab with no call screen left.
        rule.waitUntil(10_000) { has("Video", sub = false) && !has("Starting call…") && !has("Flip") }
    }

    @Test fun moreEntriesOpenTheirScreens() {
        signedIn("bob")
        val s = launch(NotifierService.EXTRA_TAB to 4)
        // Pairs of entry label and expected screen title. Live's title differs from its label.
        val titles = listOf("Groups" to "Groups", "Albums" to "Albums", "Events" to "Events", "Discover" to "Discover", "Live" to "Live Now")
        for ((entry, title) in titles) {
            waitText("Discover")
            rule.onNodeWithText(entry).performClick()
            // Waits until no node reads exactly Chats, taken as the entry's screen having replaced
            // the tabs.
            rule.waitUntil(10_000) { !has("Chats", sub = false) }
            assertTrue(entry, has(title, sub = false))
            // Recreating the activity brings back the tab from the launch intent, so each entry
            // starts from the same list.
            s.recreate()
        }
    }
}
