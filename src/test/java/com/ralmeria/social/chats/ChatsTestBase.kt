/*
 * What the chats-area tests share: the stand-in server, seed users signed in, waiting for texts,
 * and a result registry that answers the screens' pickers and permission requests.
 */
package com.ralmeria.social.chats

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.app.ActivityOptionsCompat
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.LoginRequest
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
abstract class ChatsTestBase {
    // Stops the server once the rule below has closed the screens: a call of theirs that failed on
    // a stopped server would go on on OkHttp's thread and write its state after the test ended.
    @get:Rule(order = 0) val serverStop = object : ExternalResource() {
        override fun after() { if (::server.isInitialized) server.stop() }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    lateinit var server: StubServer
    val api get() = Api.service

    /** What a permission request answers for each permission asked. */
    var permissionsGranted = false

    @Before fun start() {
        server = StubServer().start()
        Api.setBaseUrl(server.url)
    }

    /** The screens' token; the API calls below take it as "Bearer $token". */
    fun login(who: String) = runBlocking { api.login(LoginRequest("$who@example.com", "$who-pass")).token }

    fun waitFor(m: SemanticsMatcher, ms: Long = 10_000) = rule.waitUntil(ms) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    fun waitGone(m: SemanticsMatcher) = rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().isEmpty() }
    fun shown(text: String) = hasText(text) and !hasSetTextAction()
    fun waitFor(text: String, ms: Long = 10_000) = waitFor(shown(text), ms)

    /** Sets the content with a registry: pickers get a file:// Uri of a small PNG, permission requests [permissionsGranted]. */
    fun show(content: @Composable () -> Unit) {
        val picked = File(rule.activity.cacheDir, "picked.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    val result: Any = if (input is Array<*>) input.associate { it to permissionsGranted } else Uri.fromFile(picked)
                    dispatchResult(code, result)
                }
            }
        }
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner, content = content) }
    }
}
