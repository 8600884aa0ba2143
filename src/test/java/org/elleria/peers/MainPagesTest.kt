package org.elleria.peers

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.elleria.peers.data.repository.PeersRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Connection
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.models.Post
import org.elleria.peers.navigation.NavControllerProvider
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.ui.profile.performSignOut
import org.elleria.peers.widgets.WidgetReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The three main pages (home feed, camera, friends list), the bottom bar and the profile, from a signed-in start with a widget. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainPagesTest {
    @get:Rule(order = 0)
    val providers = ManifestProvidersRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var activity: ActivityScenario<MainActivity>? = null
    private val firestore get() = GlobalContext.get().get<FirebaseFirestoreService>()
    private var connectionId = ""

    @After
    fun tearDown() {
        activity?.close()
        runBlocking { Firebase.auth.signOut() }
        stopKoin()
    }

    private fun route() = NavControllerProvider.manager.getNavController()?.currentDestination?.route

    private fun waitForRoute(expected: String) {
        compose.waitUntil(30_000) { route() == expected }
    }

    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForDescription(description: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Ann (signed in) is connected to Bob; Bob shared a post with her five minutes ago and she posted one of her own.
     * With [withCal], Cal, who made the connection himself, shared one with her seven minutes ago.
     */
    private fun startAsAnnWithAFriend(withCal: Boolean = false) = runBlocking {
        suspend fun user(name: String) = Firebase.auth.createUserWithEmailAndPassword("${UUID.randomUUID()}@peers.test", "secret1").user!!.uid
            .also { firestore.createUser(FirestoreUser(uid = it, userName = name)).getOrThrow() }
        val bob = user("bob")
        val cal = if (withCal) user("cal") else null
        val ann = user("ann")
        val now = System.currentTimeMillis()
        if (cal != null) {
            val calPost = firestore.createPost(Post(ownerId = cal, ownerUsername = "cal", storageUrl = "c.jpg", createdAt = now - 420_000, updatedAt = now - 420_000)).getOrThrow().id
            firestore.createConnection(Connection(user1Id = cal, user1Name = "cal", user2Id = ann, user2Name = "ann", postsUser1 = listOf(calPost), createdAt = now - 900_000, updatedAt = now - 420_000)).getOrThrow()
        }
        val bobPost = firestore.createPost(Post(ownerId = bob, ownerUsername = "bob", storageUrl = "b.jpg", createdAt = now - 300_000, updatedAt = now - 300_000)).getOrThrow().id
        firestore.createPost(Post(ownerId = ann, ownerUsername = "ann", storageUrl = "a.jpg", createdAt = now - 600_000, updatedAt = now - 600_000)).getOrThrow()
        connectionId = firestore.createConnection(Connection(user1Id = ann, user1Name = "ann", user2Id = bob, user2Name = "bob", postsUser2 = listOf(bobPost), createdAt = now - 900_000, updatedAt = now - 300_000)).getOrThrow().id
        val widgets = AppWidgetManager.getInstance(context)
        shadowOf(widgets).setAllowedToBindAppWidgets(true)
        widgets.bindAppWidgetIdIfAllowed(1, ComponentName(context, WidgetReceiver::class.java))
        pointComposeAtThisKoin()
        activity = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        compose.waitUntil(30_000) { route() == NavRoutes.CameraScreen.route }
    }

    @Test
    fun homeFeedShowsFriendsPostsThenMineAndOpensAPost() {
        startAsAnnWithAFriend()
        compose.onNodeWithContentDescription("Grid").performClick()
        waitForRoute(NavRoutes.HomeScreen.route)
        // "Everyone Activity" is the first filter: the post Bob shared with me.
        waitForDescription("Post by bob")
        compose.onNodeWithText("Everyone Activity").performClick()
        compose.onAllNodesWithText("My Activity")[0].performClick()
        waitForDescription("Post by ann")
        assertEquals(0, compose.onAllNodesWithContentDescription("Post by bob").fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("Post by ann").performClick()
        waitForRoute(NavRoutes.ImageFullScreen.route)
    }

    @Test
    fun friendsListShowsMyNameAndFriendsAndOpensAConversation() {
        startAsAnnWithAFriend(withCal = true)
        // Opened first, before the home feed has cached the friends' posts.
        compose.onNodeWithContentDescription("Chat").performClick()
        waitForRoute(NavRoutes.HistoryScreen.route)
        waitForText("ann")
        waitForText("bob")
        waitForText("5 min ago")
        waitForText("7 min ago")
        // While the list stays open, its refreshes settle: the cached connections bring no new list.
        val lists = AtomicInteger()
        val watch = CoroutineScope(Dispatchers.IO).launch {
            GlobalContext.get().get<PeersRepository>().getUserConnectionsWithCaching(Firebase.auth.currentUser!!.uid).collect { lists.incrementAndGet() }
        }
        fun idleFor(millis: Long) {
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        }
        idleFor(2_000)
        val settled = lists.get()
        idleFor(3_000)
        watch.cancel()
        assertEquals(settled, lists.get())
        // A friend added through the list's field shows up there without leaving the page.
        val dee = "dee-" + UUID.randomUUID()
        val code = runBlocking {
            firestore.createUser(FirestoreUser(uid = dee, userName = "dee")).getOrThrow()
            firestore.generateAndStoreInviteCode(dee, null).getOrThrow()
        }
        // The list's own field; the sharing sheet below the page holds another.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(code)
        compose.onAllNodes(hasSetTextAction()).onFirst().performImeAction()
        waitForText("dee")
        compose.onNodeWithText("bob").performClick()
        waitForRoute(NavRoutes.ChatHistoryScreen.route)
        assertEquals(connectionId, NavControllerProvider.manager.getNavController()?.currentBackStackEntry?.arguments?.getString("connectionId"))
        // The conversation's camera button opens the camera page, and the pager keeps it there.
        compose.onNodeWithContentDescription("Camera").performClick()
        waitForRoute(NavRoutes.CameraScreen.route)
        compose.waitForIdle()
        assertEquals(NavRoutes.CameraScreen.route, route())
    }

    @Test
    fun bottomBarMovesThePagerAndTheRouteTogether() {
        startAsAnnWithAFriend()
        compose.onNodeWithContentDescription("Chat").performClick()
        waitForRoute(NavRoutes.HistoryScreen.route)
        compose.onNodeWithContentDescription("Grid").performClick()
        waitForRoute(NavRoutes.HomeScreen.route)
        compose.onAllNodesWithContentDescription("Camera")[0].performClick()
        waitForRoute(NavRoutes.CameraScreen.route)
    }

    @Test
    fun promoBarsAskForNotificationsThenOfferInvites() {
        startAsAnnWithAFriend()
        // With a widget placed and notifications not granted, the bar above the tabs asks for them.
        compose.onNodeWithText("Get notification from friends").performClick()
        waitForText("real time update", substring = true)
        activity?.close()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        waitForRoute(NavRoutes.CameraScreen.route)
        // Once granted, the bar offers an invite code to share.
        compose.onNodeWithText("Grow your group").performClick()
        waitForText("Invite them to be a part of your peer group")
    }

    @Test
    fun profileShowsMyNameGoesBackAndSharesAnInvite() {
        startAsAnnWithAFriend()
        compose.onNodeWithContentDescription("Chat").performClick()
        waitForRoute(NavRoutes.HistoryScreen.route)
        compose.onNodeWithContentDescription("Profile").performClick()
        waitForRoute(NavRoutes.ProfileScreen.route)
        waitForText("Your Profile")
        waitForText("ann")
        compose.onNodeWithContentDescription("Go back").performClick()
        waitForRoute(NavRoutes.HistoryScreen.route)
        // "Add Friends" makes an invite code and opens the sharing sheet with it.
        compose.onNodeWithContentDescription("Profile").performClick()
        waitForRoute(NavRoutes.ProfileScreen.route)
        compose.onNodeWithText("Add Friends").performClick()
        waitForText("Invite them to be a part of your peer group")
    }

    // The camera page keeps its sheets composed below the screen: the one that is shown.
    private fun shown(matcher: SemanticsMatcher): SemanticsNodeInteraction? = compose.onAllNodes(matcher).let { all ->
        all.fetchSemanticsNodes().indices.map { all[it] }.firstOrNull { runCatching { it.assertIsDisplayed() }.isSuccess }
    }

    @Test
    fun afterSignOutTheNextAccountSharesItsOwnInvite() {
        startAsAnnWithAFriend()
        // Ann's invite, made from the camera page, is cached; then she signs out.
        compose.onNodeWithContentDescription("Add Friend").performClick()
        compose.waitUntil(30_000) { shown(hasContentDescription("WhatsApp")) != null }
        shown(hasText("Skip"))!!.performClick()
        // The profile's sign-out, on the main dispatcher as its screen runs it (the test's composition resumes elsewhere);
        // the preferences store finishes its writes on the main looper.
        CoroutineScope(Dispatchers.Main).launch {
            performSignOut(GlobalContext.get().get(), NavControllerProvider.manager.getNavController()!!, GlobalContext.get().get(), "Profile")
        }
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); route() == NavRoutes.AuthScreen.route }
        // Dee signs in on the same phone and shares an invite from the camera page.
        val dee = runBlocking { Firebase.auth.createUserWithEmailAndPassword("${UUID.randomUUID()}@peers.test", "secret1").user!!.uid }
        activity!!.onActivity { NavControllerProvider.manager.navigateTo(NavRoutes.CameraScreen.route) }
        waitForRoute(NavRoutes.CameraScreen.route)
        compose.onNodeWithContentDescription("Add Friend").performClick()
        compose.waitUntil(30_000) { shown(hasContentDescription("WhatsApp")) != null }
        shown(hasContentDescription("WhatsApp"))!!.performClick()
        var shared: Intent? = null
        compose.waitUntil(10_000) { activity!!.onActivity { shared = shadowOf(it).nextStartedActivity }; shared != null }
        val code = Regex("Invite code : (\\d{6})").find(shared!!.getStringExtra(Intent.EXTRA_TEXT)!!)!!.groupValues[1]
        assertEquals(dee, runBlocking { firestore.getInviteCodeDetails(code).getOrThrow().userId })
    }

    @Test
    fun inviteScreenTakesAFriendsCodeThenGoesOnToTheCamera() {
        val cy = "cy-" + UUID.randomUUID()
        val code = runBlocking {
            firestore.createUser(FirestoreUser(uid = cy, userName = "cy")).getOrThrow()
            firestore.generateAndStoreInviteCode(cy, null).getOrThrow()
        }
        startAsAnnWithAFriend()
        // Where an invite link leads (DeepLinkManagerTest follows the link there).
        activity!!.onActivity { NavControllerProvider.manager.navigateTo(NavRoutes.InviteScreen.route) }
        waitForRoute(NavRoutes.InviteScreen.route)
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("Add friend").performClick()
        waitForText("Friend added successfully!")
        // With a widget placed, the app goes on to the camera.
        waitForRoute(NavRoutes.CameraScreen.route)
        val ann = Firebase.auth.currentUser!!.uid
        val cysFriends = runBlocking { firestore.getUserConnections(cy).getOrThrow() }.map { if (it.user1Id == cy) it.user2Id else it.user1Id }
        assertEquals(listOf(ann), cysFriends)
    }
}
