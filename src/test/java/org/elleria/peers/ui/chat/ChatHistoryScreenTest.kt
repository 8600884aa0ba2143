/*
 * Tests the chat history screen under Robolectric against the Firebase-backed services and DAOs
 * that Koin provides. The first test creates two users, one post each, a connection and some
 * comments and a reaction, then loads each post through the repository so the local cache fills
 * before the screen opens. The screen runs inside a small NavHost: a placeholder "start"
 * destination navigates once to the chat route, and the image and camera destinations only show
 * text, so each navigation is seen by waiting for that text. The second test opens an id that has
 * no connection and checks the error state.
 */
package org.elleria.peers.ui.chat

import androidx.activity.ComponentActivity
import androidx.compose.material.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.runBlocking
import org.elleria.peers.data.repository.PeersRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Connection
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.models.Post
import org.elleria.peers.models.Reaction
import org.elleria.peers.navigation.ImageFullScreenData
import org.elleria.peers.navigation.NavRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.elleria.peers.ManifestProvidersRule
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.elleria.peers.data.local.db.dao.CommentDao
import org.elleria.peers.data.local.db.dao.ReactionDao
import org.koin.compose.KoinContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.util.UUID

// A screen tall enough for the whole conversation, so no message lies off the list's edge.
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h900dp")
class ChatHistoryScreenTest {
    /**
     * This rule carries no annotation of its own; it is the innermost link of the chain below, so
     * its activity and composition end before the outer teardown runs.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()

    // Koin stops, and the test's user signs out, only once the composition is gone.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Runs after both inner rules have finished, because outerRule wraps ManifestProvidersRule
        // and the compose rule.
        override fun after() {
            stopKoin()
            runBlocking { Firebase.auth.signOut() }
        }
    }).around(ManifestProvidersRule()).around(rule)

    /**
     * Without this flag, returning to "start" with Back would run its LaunchedEffect again and
     * push the chat screen straight back on. JUnit makes a new instance for each test, so the flag
     * starts false every time.
     */
    private var opened = false

    // KoinContext hands each test's composition the Koin that this test's app started.
    private fun open(connectionId: String) = rule.setContent { KoinContext { content(connectionId) } }

    @androidx.compose.runtime.Composable
    private fun content(connectionId: String) {
        val nav = rememberNavController()
        NavHost(nav, startDestination = "start") {
            composable("start") {
                Text("start")
                // LaunchedEffect(Unit) runs each time "start" enters the composition, which
                // happens at launch and again after the chat screen is popped; the flag allows
                // only the first navigation.
                LaunchedEffect(Unit) { if (!opened) nav.navigate(NavRoutes.ChatHistoryScreen.createRoute(connectionId)).also { opened = true } }
            }
            composable(NavRoutes.ChatHistoryScreen.route) {
                // A missing argument becomes an empty id instead of a null.
                ChatHistoryScreen(nav, it.arguments?.getString("connectionId") ?: "")
            }
            // Shows the id held in ImageFullScreenData, so the test can tell from the text alone
            // which post was opened.
            composable(NavRoutes.ImageFullScreen.route) { Text("full " + ImageFullScreenData.postId) }
            composable(NavRoutes.CameraScreen.route) { Text("camera") }
        }
    }

    /**
     * Goes through the activity's back dispatcher on the UI thread, which pops the NavHost back
     * stack the way the system Back key does.
     */
    private fun systemBack() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Polls for up to 30 s until at least one node with this text exists.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithTextCount(text) > 0 }

    /**
     * Counts matches instead of asserting, so it can serve as a polling condition and gives 0
     * rather than failing while nothing is shown yet.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(hasText(text)).fetchSemanticsNodes().size

    @Test
    fun timelineOfBothFriendsPostsOpensAPostAndTheCamera() {
        // A random address gives each run a new account; signing up also signs this user in.
        val me = runBlocking { Firebase.auth.createUserWithEmailAndPassword("${UUID.randomUUID()}@x.org", "secret1") }.user!!.uid
        // The friend exists only as a Firestore profile, with no sign-in account.
        val friend = "friend-" + UUID.randomUUID()
        val firestore = GlobalContext.get().get<FirebaseFirestoreService>()
        val postIds = mutableListOf<String>()
        val connectionId = runBlocking {
            firestore.createUser(FirestoreUser(uid = me, userName = "me"))
            firestore.createUser(FirestoreUser(uid = friend, userName = "ann"))
            // createdAt 1 000 and 2 000 make my post the older of the two.
            val mine = firestore.createPost(Post(ownerId = me, ownerUsername = "me", createdAt = 1_000, storageUrl = "https://example.com/mine.jpg")).getOrThrow()
            val hers = firestore.createPost(Post(ownerId = friend, ownerUsername = "ann", createdAt = 2_000, storageUrl = "https://example.com/hers.jpg")).getOrThrow()
            postIds += listOf(mine.id, hers.id)
            // Each side's post is listed under its own user in the connection, which is what the
            // chat screen is opened on.
            val id = firestore.createConnection(Connection(user1Id = me, user1Name = "me", postsUser1 = listOf(mine.id), user2Id = friend, user2Name = "ann", postsUser2 = listOf(hers.id))).getOrThrow().id
            firestore.addComment(mine.id, Comment(postId = mine.id, authorId = friend, authorUsername = "ann", text = "nice one", createdAt = 3_000))
            firestore.addComment(hers.id, Comment(postId = hers.id, authorId = me, authorUsername = "me", text = "thanks ann", createdAt = 4_000))
            firestore.addReaction(hers.id, Reaction(postId = hers.id, uid = me, authorUsername = "me", reaction = 1, createdAt = 5_000))
            id
        }
        // The conversation reads comments and reactions from the cache, which opening a post fills.
        runBlocking { postIds.forEach { GlobalContext.get().get<PeersRepository>().getPostWithDetails(it) } }
        val comments = GlobalContext.get().get<CommentDao>()
        val reactions = GlobalContext.get().get<ReactionDao>()
        // Polls only the two rows the assertions depend on: the friend's comment on my post and my
        // reaction on hers.
        rule.waitUntil(30_000) {
            runBlocking { comments.getCommentsForPostSuspend(postIds[0]).size == 1 && reactions.getReactionsForPostSuspend(postIds[1]).size == 1 }
        }
        open(connectionId)
        waitFor("thanks ann")
        waitFor("nice one")
        waitFor("❤️")
        // My comment sits on the right, the friend's on the left.
        assertTrue(rule.onNodeWithText("thanks ann").getBoundsInRoot().left > rule.onNodeWithText("nice one").getBoundsInRoot().left)

        // The Camera control leads to the camera destination, seen by its "camera" text.
        rule.onNodeWithContentDescription("Camera").performClick()
        waitFor("camera")
        // Back must land on the chat again, which "nice one" confirms.
        systemBack()
        waitFor("nice one")
        // Scrolls the list until a node described as "Post image" exists, so the first match can
        // be tapped.
        rule.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("Post image"))
        rule.onAllNodes(hasContentDescription("Post image")).onFirst().performClick()
        waitFor("full " + ImageFullScreenData.postId)
        // The opened id has to be one of the two posts created above.
        assertTrue(ImageFullScreenData.postId in postIds)
        systemBack()
        waitFor("nice one")
        // The screen's own Back control leads back to the start destination.
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("start")
    }

    @Test
    fun unknownConnectionShowsNotFound() {
        // Only a signed-in user is created; no connection exists for the id that is opened.
        runBlocking { Firebase.auth.createUserWithEmailAndPassword("${UUID.randomUUID()}@x.org", "secret1") }
        open("no-such-connection")
        waitFor("Connection not found")
        rule.onNodeWithText("Unable to load conversation").assertExists()
        // Exactly one Retry control is shown with the error.
        assertEquals(1, rule.onAllNodesWithTextCount("Retry"))
    }
}
