/*
 * The README's start, and the sign-in test: the stand-in server and MainActivity under Robolectric
 * (the phone). A first start shows the sign-in screen; signing in there as a seed user, with the
 * server's address typed in, opens the home tab. Each screen it shows is left as a PNG in
 * target/screens/ and its visible texts are printed.
 */
package com.ralmeria.social

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ralmeria.social.data.TokenStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val server = StubServer().start()

    // The preferences outlive a test in this JVM: start signed out, as a first start is.
    init { runBlocking { TokenStore(ApplicationProvider.getApplicationContext()).clear() } }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = server.stop()

    @Test
    fun signsInOnTheSignInScreenAndShowsHome() {
        waitFor("Log in")
        shot("sign-in")
        rule.onNodeWithText("Email").performTextInput("bob@example.com")
        rule.onNodeWithText("Password").performTextInput("bob-pass")
        rule.onNodeWithText("Server address").performTextInput(server.url)
        rule.onNodeWithText("Log in").performClick()
        waitFor("Watch")
        rule.waitForIdle()
        shot("home")
    }

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun shot(name: String) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) texts += it.text }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== $name (${file.path}): ${texts.joinToString(" | ")}")
    }
}
