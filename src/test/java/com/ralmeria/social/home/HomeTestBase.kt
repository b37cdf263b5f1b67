/*
 * What the home-area tests share: the stand-in server, sign-in of seed users, waiting for texts,
 * and a picker that answers every launch with a small file the test wrote.
 */
package com.ralmeria.social.home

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
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
abstract class HomeTestBase {
    // Stops the server once the rule below has closed the screens: a call of theirs that failed on
    // a stopped server would go on on OkHttp's thread and write its state after the test ended.
    @get:Rule(order = 0) val serverStop = object : ExternalResource() {
        override fun after() { if (::server.isInitialized) server.stop() }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    lateinit var server: StubServer
    val api get() = Api.service

    @Before fun start() {
        server = StubServer().start()
        Api.setBaseUrl(server.url)
    }

    fun login(who: String) = runBlocking { "Bearer " + api.login(LoginRequest("$who@example.com", "$who-pass")).token }

    fun text(s: String) = s.toRequestBody("text/plain".toMediaTypeOrNull())
    fun file(name: String, type: String) =
        MultipartBody.Part.createFormData("file", name, byteArrayOf(1, 2, 3).toRequestBody(type.toMediaTypeOrNull()))

    fun waitFor(m: SemanticsMatcher) = rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    fun waitGone(m: SemanticsMatcher) = rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().isEmpty() }
    // A shown text, not the same words still in an input field.
    fun shown(text: String) = hasText(text) and !hasSetTextAction()
    fun waitFor(text: String) = waitFor(shown(text))

    // Screens get the token without "Bearer ".
    fun String.token() = removePrefix("Bearer ")

    /** Sets the content with a result registry whose pickers return a file:// Uri of a small file. */
    fun show(content: @Composable () -> Unit) {
        val picked = File(rule.activity.cacheDir, "picked.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) }
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(code, Uri.fromFile(picked))
                }
            }
        }
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner, content = content) }
    }
}
