/*
 * Compose tests of the full-screen post screen on Robolectric, run against the services Koin holds
 * in its global context. Before each test, setUp signs up a fresh account and creates that user
 * and a friend in Firestore. It also stores one post by the friend, links it through a connection
 * and points the shared ImageFullScreenData at it. open() then sets the content: a NavHost whose
 * "start" entry navigates to the post screen once, or, when asked, starts on the post screen with
 * nothing behind it. Assertions wait on semantics text, and Firestore is read back through read(),
 * which runs off the main thread while the Compose rule keeps the main looper turning.
 */
package org.elleria.peers.ui.postFullScreen

import androidx.activity.ComponentActivity
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Connection
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.models.Post
import org.elleria.peers.models.Reaction
import org.elleria.peers.models.ReactionType
import org.elleria.peers.navigation.ImageFullScreenData
import org.elleria.peers.navigation.ImageOnlyData
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.ui.common.ImageOnlyScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.elleria.peers.ManifestProvidersRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.UUID

/**
 * The w400dp-h900dp qualifier gives every test the same screen size, so the bounds compared in the
 * ordering test and what gets laid out do not depend on the default device.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class PostFullScreenScreenTest {
    /**
     * Not a rule by itself; the chain below makes it the innermost rule, so the composition is
     * torn down before the outer cleanup runs.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()

    // Koin stops, and the test's user signs out, only once the composition is gone.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun after() {
            stopKoin()
            // runBlocking is needed because after() is not a suspend function and signOut is.
            runBlocking { Firebase.auth.signOut() }
        }
    }).around(ManifestProvidersRule()).around(rule)

    /**
     * uid of the account signed up in setUp; reading it before setUp throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var me: String
    /**
     * The post as createPost returned it, carrying the generated id that comments, reactions and
     * the connection refer to.
     */
    private lateinit var post: Post
    /**
     * A getter, so Koin is looked up when the property is used rather than when JUnit builds the
     * test instance, which happens before any rule has run.
     */
    private val firestore get() = GlobalContext.get().get<FirebaseFirestoreService>()

    // A friend's post, 5 March 2024 at noon UTC, in a connection with me.
    @Before
    fun setUp() {
        // A random address keeps each test's account distinct, so this sign-up does not collide
        // with an account made by an earlier test.
        me = runBlocking { Firebase.auth.createUserWithEmailAndPassword("${UUID.randomUUID()}@x.org", "secret1") }.user!!.uid
        // The friend gets only a Firestore user record under a random uid, with no auth account.
        val friend = "friend-" + UUID.randomUUID()
        post = runBlocking {
            firestore.createUser(FirestoreUser(uid = me, userName = "me"))
            firestore.createUser(FirestoreUser(uid = friend, userName = "ann"))
            // getOrThrow turns a failed write into a setUp error, so no test runs without its
            // post.
            val created = firestore.createPost(Post(ownerId = friend, ownerUsername = "ann", createdAt = 1_709_640_000_000, storageUrl = "https://example.com/p.jpg")).getOrThrow()
            // The post id goes into postsUser2 because the friend is user2 in this connection and
            // the signed-in user is user1.
            firestore.createConnection(Connection(user1Id = me, user1Name = "me", user2Id = friend, user2Name = "ann", postsUser2 = listOf(created.id))).getOrThrow()
            created
        }
        // The screen takes its post from this shared object, so it must be set before open(); a
        // test can overwrite postId to show a different post.
        ImageFullScreenData.postId = post.id
        ImageFullScreenData.imageUrl = post.storageUrl
    }

    /**
     * Guards the one navigation from "start": popping back to "start" composes it again and
     * relaunches its LaunchedEffect, which would otherwise push the post screen a second time.
     */
    private var opened = false

    /**
     * setContent can run once per test, so each test opens the screen at most once; KoinContext
     * makes the screen's Koin lookups resolve against the global context.
     */
    private fun open(startAtPost: Boolean = false) = rule.setContent { KoinContext { Screens(startAtPost) } }

    @Composable
    private fun Screens(startAtPost: Boolean) {
        val nav = rememberNavController()
        // With startAtPost true, the post screen is the only entry on the back stack, which is the
        // case where Back has nothing to pop.
        NavHost(nav, startDestination = if (startAtPost) NavRoutes.ImageFullScreen.route else "start") {
            composable("start") {
                Text("start")
                LaunchedEffect(Unit) { if (!opened) nav.navigate(NavRoutes.ImageFullScreen.route).also { opened = true } }
            }
            // Only these routes exist, so navigating to any other route throws; the camera route
            // is a plain text marker that a test waits for.
            composable(NavRoutes.ImageFullScreen.route) { PostFullScreenScreen(nav) }
            composable(NavRoutes.ImageOnlyScreen.route) { ImageOnlyScreen(nav) }
            composable(NavRoutes.CameraScreen.route) { Text("camera") }
        }
    }

    /**
     * Polls for up to 30 s because the first data comes from Firestore; it matches in the merged
     * tree, so text inside a merged node also counts.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    // Reads the stand-in off the main thread, letting the main looper run meanwhile.
    private fun <T> read(block: suspend () -> T): T {
        // A new IO scope on each call; waitUntil's 10 s timeout ends the test if the block never
        // completes.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        rule.waitUntil(10_000) { result.isCompleted }
        // getCompleted is the experimental API covered by the class's OptIn; it rethrows the
        // block's exception, so a failed Firestore read fails the test with that error.
        return result.getCompleted()
    }

    /**
     * Both read the stored lists straight from Firestore rather than from the screen, to check
     * what the UI actually wrote.
     */
    private fun comments() = read { firestore.getPostComments(post.id).getOrThrow() }
    private fun reactions() = read { firestore.getPostReactions(post.id).getOrThrow() }

    @Test
    fun openShowsOwnerDateAndInteractionsInTimeOrderAndBackPops() {
        // Times 1000, 2000 and 3000 place the reaction between the two comments, so only a merge
        // by createdAt puts it in the middle; listing comments and reactions apart would put it
        // first or last.
        runBlocking {
            firestore.addComment(post.id, Comment(postId = post.id, authorId = me, authorUsername = "me", text = "first", createdAt = 1_000))
            firestore.addReaction(post.id, Reaction(postId = post.id, uid = me, authorUsername = "me", reaction = ReactionType.LAUGH.value, createdAt = 2_000))
            firestore.addComment(post.id, Comment(postId = post.id, authorId = me, authorUsername = "me", text = "second", createdAt = 3_000))
        }
        open()
        // Comments and reactions come in apart.
        listOf("second", "😂").forEach(::waitFor)
        // The owner line and the date rendered from the post's createdAt.
        rule.onNodeWithText("From - ann").assertExists()
        rule.onNodeWithText("Created on - 5 March 2024").assertExists()
        // The screen's background tap merges its texts into one node, so positions come from the unmerged tree.
        val tops = listOf("first", "😂", "second").map { rule.onAllNodesWithText(it, useUnmergedTree = true).onFirst().getBoundsInRoot().top }
        // A list equals its sorted copy only if each text sits at or below the one before it.
        assertEquals(tops.sorted(), tops)

        // The post screen sits over "start", so Back pops back to that entry.
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("start")
    }

    @Test
    fun backWithNothingBehindGoesToTheCamera() {
        // Started on the post screen with no entry behind it, Back has to go to the camera route
        // instead of popping.
        open(startAtPost = true)
        // Waits for the Back icon itself, since this test awaits no post text before clicking.
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("camera")
    }

    @Test
    fun commentIsSentAndShownButAnEmptyOneIsNot() {
        open()
        // The empty-state text shows loading has finished before sending is tried.
        waitFor("No comments or reactions yet.")
        // Sending with the field untouched shows an error, and comments() confirms nothing was
        // stored.
        rule.onNodeWithContentDescription("Send comment").performClick()
        waitFor("Error: Comment cannot be empty")
        assertTrue(comments().isEmpty())

        // The comment field is found as the node that accepts text input; onNode fails if more
        // than one node matches.
        rule.onNode(hasSetTextAction()).performTextInput("lovely")
        rule.onNodeWithContentDescription("Send comment").performClick()
        // Excluding the text field's own node, this waits for the comment as shown in the list
        // rather than the typed text still in the field.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("lovely") and !hasSetTextAction(), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // Exactly one stored comment, carrying the typed text and the signed-in uid.
        assertEquals(listOf("lovely" to me), comments().map { it.text to it.authorId })
    }

    @Test
    fun firstReactionIsAddedAndChoosingItAgainRemovesIt() {
        open()
        waitFor("No comments or reactions yet.")
        rule.onNodeWithContentDescription("Reactions").performClick()
        rule.onNodeWithText("😂").performClick()
        // The empty-state text going away shows the reaction reached the list.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("No comments or reactions yet.")).fetchSemanticsNodes().isEmpty() }
        // Exactly one stored reaction, carrying LAUGH's value and the signed-in uid.
        assertEquals(listOf(ReactionType.LAUGH.value to me), reactions().map { it.reaction to it.uid })

        // The reaction row's button is the last node showing the emoji; the list shows it too.
        rule.onNodeWithContentDescription("Reactions").performClick()
        rule.onAllNodesWithText("😂").onLast().performClick()
        // Choosing the same reaction again deletes it rather than adding a second one, so the
        // empty state returns.
        waitFor("No comments or reactions yet.")
        assertTrue(reactions().isEmpty())
    }

    @Test
    fun ownerSeesReactionCountsAndTheReportDropdownInsteadOfTheField() {
        // The signed-in user's own post, linked through postsUser1 of setUp's connection because
        // that user is user1, with one LOVE reaction from a uid that has no account.
        val mine = runBlocking {
            val created = firestore.createPost(Post(ownerId = me, ownerUsername = "me", createdAt = 1_000, storageUrl = "https://example.com/m.jpg")).getOrThrow()
            // single() fails the test unless setUp's connection is the user's only one.
            val connection = firestore.getUserConnections(me).getOrThrow().single()
            firestore.updateConnection(connection.copy(postsUser1 = listOf(created.id)))
            firestore.addReaction(created.id, Reaction(postId = created.id, uid = "someone", reaction = ReactionType.LOVE.value, createdAt = 2_000))
            created
        }
        // Only postId changes; imageUrl still holds the friend's post URL from setUp.
        ImageFullScreenData.postId = mine.id
        open()
        // On the owner's own post a report dropdown replaces the comment field, and its text shows
        // the screen has loaded.
        waitFor("Report as user")
        // " 1", with its leading space, is the count shown beside the single LOVE reaction.
        rule.onAllNodesWithText(" 1", useUnmergedTree = true).onFirst().assertExists()
        rule.onNodeWithContentDescription("Send comment").assertDoesNotExist()
        // No angry-emoji node exists until the last heart node is tapped, and exactly one appears
        // after the tap.
        rule.onAllNodesWithText("😡", useUnmergedTree = true).assertCountEquals(0)
        rule.onAllNodesWithText("❤️").onLast().performClick()
        rule.onAllNodesWithText("😡", useUnmergedTree = true).assertCountEquals(1)
    }

    // Report is logged to analytics and closes its menu; a confirmed delete removes my comment alone.
    @Test
    fun aFriendsCommentIsReportedAndMyOwnAsksBeforeDeleting() {
        // One comment by the post's owner and one by the signed-in user, so each kind shows its
        // own control: options on the other's comment, delete on one's own.
        runBlocking {
            firestore.addComment(post.id, Comment(postId = post.id, authorId = post.ownerId, authorUsername = "ann", text = "theirs", createdAt = 1_000))
            firestore.addComment(post.id, Comment(postId = post.id, authorId = me, authorUsername = "me", text = "mine", createdAt = 2_000))
        }
        open()
        waitFor("mine")
        // onNodeWithContentDescription fails if more than one node matches, so only the friend's
        // comment may carry Comment options.
        rule.onNodeWithContentDescription("Comment options").performClick()
        rule.onNodeWithText("Report").performClick()
        // The menu has closed once its Report item is gone.
        rule.onNodeWithText("Report").assertDoesNotExist()

        rule.onNodeWithContentDescription("Delete comment").performClick()
        // The dialog text is looked up in the unmerged tree.
        rule.onNodeWithText("Delete this comment?", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("Cancel").performClick()
        // Cancel closes the dialog and keeps the comment.
        rule.onNodeWithText("Delete this comment?", useUnmergedTree = true).assertDoesNotExist()
        rule.onNodeWithContentDescription("Delete comment").performClick()
        // Confirming with Delete closes the dialog, and the wait below covers the Firestore delete
        // reaching the list.
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete this comment?", useUnmergedTree = true).assertDoesNotExist()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("mine")).fetchSemanticsNodes().isEmpty() }
        // Only the friend's comment is left in Firestore.
        assertEquals(listOf("theirs"), comments().map { it.text })
    }

    @Test
    fun tappingTheImageShowsItAloneWithItsOwner() {
        open()
        waitFor("From - ann")
        // Tapping the image opens ImageOnlyScreen and fills ImageOnlyData from this post.
        rule.onNodeWithContentDescription("Full screen image").performClick()
        // hasText matches the whole text by default, so this waits for a node showing the owner's
        // name by itself, not the "From - " line.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("ann")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(post.storageUrl, ImageOnlyData.imageUrl)
        // Back from the image-only screen returns to the post screen.
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("From - ann")
    }
}
