/*
 * Composes the signed-in app shell: a five-tab scaffold with a top bar, bottom navigation and a
 * chats-only action button, plus one nullable overlay state that, when set, replaces the whole
 * scaffold with a single full-screen screen. Every screen gets the same bearer token and reports
 * navigation back through callbacks that assign either the tab index or a new overlay, so
 * navigation is just these two state variables. An incoming deep link is resolved, sometimes
 * through a network call, into an overlay or a tab. On first composition it asks for the
 * notification permission where the platform needs it and starts the notifier service if the
 * stored setting is on.
 */
package com.ralmeria.social

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.TokenStore
import com.ralmeria.social.notify.NotifierService
import com.ralmeria.social.ui.AlbumScreen
import com.ralmeria.social.ui.AlbumsScreen
import com.ralmeria.social.ui.CallScreen
import com.ralmeria.social.ui.CommentsScreen
import com.ralmeria.social.ui.ConversationScreen
import com.ralmeria.social.ui.DiscoverScreen
import com.ralmeria.social.ui.EventScreen
import com.ralmeria.social.ui.EventsScreen
import com.ralmeria.social.ui.FeedScreen
import com.ralmeria.social.ui.GroupChatScreen
import com.ralmeria.social.ui.GroupsScreen
import com.ralmeria.social.ui.LoginScreen
import com.ralmeria.social.ui.LiveScreen
import com.ralmeria.social.ui.LiveViewerScreen
import com.ralmeria.social.ui.MessagesScreen
import com.ralmeria.social.ui.MoreScreen
import com.ralmeria.social.ui.PeopleScreen
import com.ralmeria.social.ui.ProfileScreen
import com.ralmeria.social.ui.SettingsScreen
import com.ralmeria.social.ui.StoryViewerScreen
import com.ralmeria.social.ui.VideoScreen
import com.ralmeria.social.ui.WatchScreen
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The app's start: points Api at the stored server, shows the sign-in screen without a stored
 * token and MainApp with one, and turns a tapped notification's intent into a DeepLink.
 */
class MainActivity : ComponentActivity() {
    private var deepLink by mutableStateOf<DeepLink?>(null)
    private var nonce = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deepLink = deepLinkFrom(intent)
        val store = TokenStore(applicationContext)
        setContent {
            MaterialTheme {
                var loaded by remember { mutableStateOf(false) }
                var token by remember { mutableStateOf<String?>(null) }
                LaunchedEffect(Unit) {
                    store.baseUrlFlow.first()?.let { Api.setBaseUrl(it) }
                    token = store.tokenFlow.first()
                    loaded = true
                }
                val t = token
                if (loaded && t == null) LoginScreen { token = it }
                if (t != null) MainApp(t, onLogout = { deepLink = null; token = null }, onTokenChanged = { token = it }, deepLink)
            }
        }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        deepLink = deepLinkFrom(intent)
    }

    // The extras NotifierService puts on a notification's intent; a new nonce makes MainApp open
    // the target again even when it is the same as the last one.
    private fun deepLinkFrom(intent: Intent?): DeepLink? {
        val extras = intent?.extras ?: return null
        fun id(key: String) = if (extras.containsKey(key)) extras.getInt(key) else null
        val tab = id(NotifierService.EXTRA_TAB)
        val conversation = id(NotifierService.EXTRA_CONVERSATION)
        val post = id(NotifierService.EXTRA_POST)
        val room = id(NotifierService.EXTRA_CALL_ROOM)
        if (tab == null && conversation == null && post == null && room == null) return null
        return DeepLink(++nonce, tab, conversation, post, room)
    }
}

/** Main shell: bottom-nav tabs plus full-screen overlays. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainApp(
    token: String,
    onLogout: () -> Unit,
    onTokenChanged: (String) -> Unit,
    deepLink: DeepLink? = null
) {
    val context = LocalContext.current
    // The store is given the application context rather than the activity context, and remember
    // keeps one instance across recompositions.
    val store = remember { TokenStore(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // Tab indices run 0 to 4; any value above 3 falls into the More branch in both the title and
    // the content, so a deep link with tab 7 also shows More.
    var tab by remember { mutableStateOf(0) }
    // Null means the tab scaffold is shown; any other value makes the when below compose that
    // screen and return early.
    var overlay by remember { mutableStateOf<Overlay?>(null) }

    // Open the target of an incoming deep link.
    LaunchedEffect(deepLink) {
        // The effect is keyed on deepLink, so it reruns only when a different link value arrives;
        // a null link does nothing.
        val dl = deepLink ?: return@LaunchedEffect
        // Fields are checked in fixed priority (call room, post, conversation, tab), so a link
        // carrying both callRoomId and postId opens only the call.
        when {
            dl.callRoomId != null -> {
                val id = dl.callRoomId
                try {
                    // The room is joined before the overlay opens; if the request fails, the
                    // Video tab (3) is shown instead, and a null room title becomes "Call". A join
                    // cancelled by a newer link or by leaving changes nothing.
                    val j = Api.service.joinRoom("Bearer $token", id)
                    overlay = Overlay.Call(id, j.title ?: "Call")
                } catch (e: CancellationException) { throw e } catch (_: Exception) { overlay = null; tab = 3 }
            }
            dl.postId != null -> {
                try {
                    // The post is fetched so the comments overlay gets a full post object; on any
                    // failure the Home tab (0) is shown.
                    val p = Api.service.post("Bearer $token", dl.postId).post
                    overlay = Overlay.Comments(p)
                } catch (e: CancellationException) { throw e } catch (_: Exception) { overlay = null; tab = 0 }
            }
            // Conversations open without a network call and with an empty name, because only the
            // id comes from the link.
            dl.conversationId != null -> overlay = Overlay.Chat(dl.conversationId, "")
            dl.tab != null -> { overlay = null; tab = dl.tab }
        }
    }

    // On Android 13+ notifications need a runtime permission. Ask for it, then
    // start the notifier service if notifications are enabled.
    val notifPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // first() reads the stored setting once; since the effect is keyed on Unit, later changes
        // to the setting do not rerun this check.
        if (store.notificationsEnabledFlow.first()) NotifierService.start(context)
    }

    // Logout work runs in the composition's coroutine scope.
    val doLogout: () -> Unit = {
        scope.launch { logout(context, token, store, onLogout) }
    }

    // Full-screen overlay takes over the whole window.
    when (val o = overlay) {
        is Overlay.People -> {
            // Picking a person replaces the search overlay with a chat, so backing out of that
            // chat returns to the tabs, not to the search.
            PeopleScreen(token, onBack = { overlay = null }) { id, name ->
                overlay = Overlay.Chat(id, name)
            }
            // Each branch returns right after composing its screen, so the tab Scaffold is skipped
            // while an overlay is open; tab stays remembered, so closing an overlay returns to the
            // last tab.
            return
        }
        is Overlay.Settings -> {
            SettingsScreen(
                token, onBack = { overlay = null },
                onLogout = doLogout,
                onTokenChanged = onTokenChanged
            )
            return
        }
        is Overlay.Chat -> {
            // Starting a call from a chat swaps in the call overlay, and leaving the call clears
            // the overlay entirely rather than going back to the chat.
            ConversationScreen(token, o.id, o.name, onBack = { overlay = null }) { id, title ->
                overlay = Overlay.Call(id, title)
            }
            return
        }
        is Overlay.Call -> {
            CallScreen(token, o.id, o.title, onLeave = { overlay = null })
            return
        }
        is Overlay.Comments -> {
            CommentsScreen(token, o.post, onBack = { overlay = null })
            return
        }
        is Overlay.Groups -> {
            // The open-group callback is passed by position and the trailing lambda is the back
            // action, which clears the overlay.
            GroupsScreen(token, { id, name -> overlay = Overlay.GroupChat(id, name) }) { overlay = null }
            return
        }
        is Overlay.GroupChat -> {
            // A group chat backs out one level to the group list, both on back and after the group
            // is deleted.
            GroupChatScreen(token, o.id, o.name, onBack = { overlay = Overlay.Groups }, onDeleted = { overlay = Overlay.Groups })
            return
        }
        is Overlay.Albums -> {
            AlbumsScreen(token, { id, name -> overlay = Overlay.Album(id, name) }) { overlay = null }
            return
        }
        is Overlay.Album -> {
            // Closing an album returns to the album list, one level up.
            AlbumScreen(token, o.id, o.name, onBack = { overlay = Overlay.Albums })
            return
        }
        is Overlay.Events -> {
            EventsScreen(token, { id -> overlay = Overlay.Event(id) }) { overlay = null }
            return
        }
        is Overlay.Event -> {
            // Closing an event returns to the event list rather than to the tabs.
            EventScreen(token, o.id, onBack = { overlay = Overlay.Events })
            return
        }
        is Overlay.Story -> {
            StoryViewerScreen(token, o.userId, o.name, onClose = { overlay = null })
            return
        }
        is Overlay.Discover -> {
            // Discover gets its top bar and back arrow from this branch, unlike the other overlays
            // here, which receive only callbacks.
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = {
                            Text("Discover")
                        },
                        navigationIcon = {
                            IconButton({ overlay = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                        }
                    )
                }
            ) { pad ->
                Box(Modifier.fillMaxSize().padding(pad)) {
                    // Tapping a discovered post opens comments, which replaces Discover, so
                    // backing out of those comments lands on the tabs.
                    DiscoverScreen(token) { overlay = Overlay.Comments(it) }
                }
            }
            return
        }
        is Overlay.Live -> {
            LiveScreen(token, { id, name -> overlay = Overlay.LiveView(id, name) }) { overlay = null }
            return
        }
        is Overlay.LiveView -> {
            // Ending a live view returns to the live list, not to the tabs.
            LiveViewerScreen(token, o.id, o.user, onEnd = { overlay = Overlay.Live })
            return
        }
        is Overlay.Profile -> {
            // Tapping a post on a profile opens comments in place of the profile, so back from
            // comments goes to the tabs.
            ProfileScreen(token, o.userId, onBack = { overlay = null }) { overlay = Overlay.Comments(it) }
            return
        }
        else -> {}
    }

    // Reached only when overlay is null or a type not listed above, since the else branch does
    // nothing.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (tab) {
                            0 -> "Home"
                            1 -> "Watch"
                            // The title for tab 2 reads "Messages" while its bottom-bar label
                            // reads "Chats".
                            2 -> "Messages"
                            3 -> "Video"
                            else -> "More"
                        }
                    )
                },
                actions = {
                    IconButton({ overlay = Overlay.People }) { Icon(Icons.Default.Search, "Find people") }
                    IconButton({ overlay = Overlay.Settings }) { Icon(Icons.Default.Settings, "Settings") }
                }
            )
        },
        bottomBar = {
            NavigationBar {
                // Each item is selected when tab equals its index; these indices must stay aligned
                // with the title mapping and the content when below.
                NavigationBarItem(tab == 0, { tab = 0 }, icon = { Icon(Icons.Default.Home, null) }, label = { Text("Home") })
                NavigationBarItem(tab == 1, { tab = 1 }, icon = { Icon(Icons.Default.PlayArrow, null) }, label = { Text("Watch") })
                NavigationBarItem(tab == 2, { tab = 2 }, icon = { Icon(Icons.Default.Chat, null) }, label = { Text("Chats") })
                NavigationBarItem(tab == 3, { tab = 3 }, icon = { Icon(Icons.Default.VideoCall, null) }, label = { Text("Video") })
                NavigationBarItem(tab == 4, { tab = 4 }, icon = { Icon(Icons.Default.MoreHoriz, null) }, label = { Text("More") })
            }
        },
        floatingActionButton = {
            if (tab == 2) {
                // The new-message button opens the same people search as the top-bar search icon.
                FloatingActionButton(onClick = { overlay = Overlay.People }) {
                    Icon(Icons.Default.EditNote, contentDescription = "New message")
                }
            }
        }
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            when (tab) {
                // The first callback opens comments for a tapped post, the second opens the story
                // viewer for a user id and name, and the trailing one opens that user's profile.
                0 -> FeedScreen(token, { overlay = Overlay.Comments(it) }, { uid, name -> overlay = Overlay.Story(uid, name) }) { uid, name -> overlay = Overlay.Profile(uid, name) }
                1 -> WatchScreen(token) { overlay = Overlay.Comments(it) }
                2 -> MessagesScreen(token) { id, name -> overlay = Overlay.Chat(id, name) }
                // The Video tab supplies the room id and title, which go straight into a call
                // overlay without a join request here.
                3 -> VideoScreen(token) { id, title -> overlay = Overlay.Call(id, title) }
                else -> MoreScreen(
                    onGroups = { overlay = Overlay.Groups },
                    onAlbums = { overlay = Overlay.Albums },
                    onEvents = { overlay = Overlay.Events },
                    onDiscover = { overlay = Overlay.Discover },
                    onLive = { overlay = Overlay.Live }
                )
            }
        }
    }
}
