/*
 * MessagesScreen, PeopleScreen, ConversationScreen and VideoScreen, joined as
 * MainApp joins them: the chats list opening a chat, finding a person and starting a chat, a
 * conversation's text, photo, delete, polling and call start, and the Video tab's rooms.
 */
package com.ralmeria.social.chats

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.ralmeria.social.data.CreateRoomRequest
import com.ralmeria.social.data.SendMessageRequest
import com.ralmeria.social.ui.ConversationScreen
import com.ralmeria.social.ui.MessagesScreen
import com.ralmeria.social.ui.PeopleScreen
import com.ralmeria.social.ui.VideoScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatsTest : ChatsTestBase() {
    @Test fun chatsListOpensAChatAndPeopleStartsOne() {
        val bob = login("bob")
        // chat holds the open conversation's id and title, and people picks between PeopleScreen
        // and MessagesScreen. Callbacks set these states, which switches screens: a non-null chat
        // shows ConversationScreen, and Back clears it.
        var chat by mutableStateOf<Pair<Int, String>?>(null)
        var people by mutableStateOf(false)
        show {
            val c = chat
            when {
                c != null -> ConversationScreen(bob, c.first, c.second, onBack = { chat = null })
                // Picking a person closes People and opens the chat the screen returns, with its
                // id and name.
                people -> PeopleScreen(bob, onBack = { people = false }) { id, name -> people = false; chat = id to name }
                else -> MessagesScreen(bob) { id, name -> chat = id to name }
            }
        }
        // The chats list shows this seeded message from Carol.
        waitFor("You will regret this, Bob.")
        rule.onNodeWithText("Carol Member").performClick()
        // The conversation's input field shows that the chat opened; the callback passed
        // conversation 1 and Carol's name.
        waitFor(hasSetTextAction())
        assertEquals(1 to "Carol Member", chat)
        rule.onNodeWithContentDescription("Back").performClick()

        // Finding Carol reopens the seeded conversation; finding Alice starts a new one.
        people = true
        waitFor("Alice Admin")
        // The search text "car" must filter Alice out of the list.
        rule.onNode(hasSetTextAction()).performTextInput("car")
        waitGone(shown("Alice Admin"))
        rule.onNodeWithText("Carol Member").performClick()
        // Carol's seeded message shows again, and chat is again conversation 1, so the existing
        // conversation was reopened.
        waitFor("You will regret this, Bob.")
        assertEquals(1 to "Carol Member", chat)
        rule.onNodeWithContentDescription("Back").performClick()
        people = true
        rule.onNode(hasSetTextAction()).performTextInput("alice")
        waitFor("Alice Admin")
        rule.onNodeWithText("Alice Admin").performClick()
        // A conversation with no messages shows "Say hi."; only the title is asserted, since the
        // server gives the id.
        waitFor("Say hi.")
        assertEquals("Alice Admin", chat!!.second)
        rule.onNodeWithContentDescription("Back").performClick()
        // Back on the chats list, the new conversation with Alice is listed.
        waitFor("Alice Admin")
    }

    @Test fun conversationSendsTextAndPhotoDeletesPollsAndCalls() {
        val bob = login("bob")
        // A plain variable is enough here, because only waitUntil reads it and no composition
        // does.
        var call: Pair<Int, String>? = null
        show { ConversationScreen(bob, 1, "Carol Member", onBack = {}) { id, title -> call = id to title } }
        waitFor("You will regret this, Bob.")
        // Another's message opens no menu.
        rule.onNodeWithText("You will regret this, Bob.").performTouchInput { longClick() }
        rule.onNodeWithText("Delete").assertDoesNotExist()

        rule.onNode(hasSetTextAction()).performTextInput("Hi Carol")
        rule.onNodeWithText("Send").performClick()
        waitFor("Hi Carol")
        rule.onNodeWithContentDescription("Attach photo").performClick()
        waitFor("Photo attached ✕")
        rule.onNodeWithText("Send").performClick()
        waitFor(hasContentDescription("Photo"))
        // The photo went without a text part.
        val photo = runBlocking { api.messages("Bearer $bob", 1).messages.last() }
        assertEquals("image", photo.mediaType)
        assertNull(photo.body)

        // A long press on Bob's own message opens the menu with Delete.
        rule.onNodeWithText("Hi Carol").performTouchInput { longClick() }
        rule.onNodeWithText("Delete").performClick()
        waitGone(shown("Hi Carol"))
        assertTrue(runBlocking { api.messages("Bearer $bob", 1).messages.none { it.body == "Hi Carol" } })

        // Carol sends through the API, so the screen can only show the message after polling. The
        // wait is 15 s instead of 10.
        runBlocking { api.sendMessage("Bearer ${login("carol")}", 1, SendMessageRequest("Still there?")) }
        waitFor("Still there?", 15_000)

        rule.onNodeWithContentDescription("Call").performClick()
        rule.waitUntil(10_000) { call != null }
        // The call title names both members.
        assertEquals("Call: Bob Member & Carol Member", call!!.second)
    }

    @Test fun videoTabCreatesJoinsAndEndsRooms() {
        val bob = login("bob")
        val carol = "Bearer ${login("carol")}"
        val carolsRoom = runBlocking { api.createRoom(carol, CreateRoomRequest("Carol's room")).id }
        var entered: Pair<Int, String>? = null
        var shownTimes by mutableStateOf(0)
        // Raising shownTimes changes the key, so VideoScreen is made anew and loads again, as when
        // the tab is revisited.
        show { key(shownTimes) { VideoScreen(bob) { id, title -> entered = id to title } } }
        waitFor("Carol's room")
        // Carol's card shows her as host with one person in the call.
        waitFor("Host: Carol Member • 1 in call")
        // Carol's room has no Delete for Bob.
        rule.onNodeWithText("Delete").assertDoesNotExist()

        rule.onNode(hasSetTextAction()).performTextInput("Bob's room")
        rule.onNodeWithText("Start new call").performClick()
        // Starting a call creates Bob's room and enters it through the callback.
        rule.waitUntil(10_000) { entered != null }
        assertEquals("Bob's room", entered!!.second)

        // Back on the tab, the own room can be ended.
        shownTimes++
        waitFor("Bob's room")
        rule.onNodeWithText("Delete").performClick()
        waitGone(shown("Bob's room"))
        // Carol's room list confirms that Bob's room is gone from the server.
        assertTrue(runBlocking { api.videoRooms(carol).rooms.none { it.id == entered!!.first } })

        entered = null
        rule.onNodeWithText("Carol's room").performClick()
        rule.waitUntil(10_000) { entered != null }
        assertEquals(carolsRoom to "Carol's room", entered)
        // Entering Carol's room also joins Bob, who then appears among its participants.
        assertTrue(runBlocking { api.liveState(carol, carolsRoom, 0).participants.any { it.name == "Bob Member" } })

        // A room that ended meanwhile can't be joined from the stale card.
        entered = null
        // The room is ended on the server while its card stays on screen.
        runBlocking { api.endRoom(carol, carolsRoom) }
        rule.onNodeWithText("Carol's room").performClick()
        waitFor("Couldn't join that call.")
        assertNull(entered)
    }
}
