/*
 * Drives the widget prompt screen in Compose on Robolectric, with WidgetTestRule supplying Koin,
 * the app and sign-ups, chained outside the Compose rule. The test stores a post that the first
 * user shares with the second, who stays signed in, and turns on pin support in the shadow
 * AppWidgetManager. It then walks the prompt in order: it waits for the preview, dismisses the
 * invite-code prompt once, and adds the widget through a pin request. After checking the saved
 * selection, it skips to the camera route.
 */
package org.elleria.peers.ui.widgetPromptScreen

import android.appwidget.AppWidgetManager
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.elleria.peers.data.preferences.PreferencesRepository
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Connection
import org.elleria.peers.models.Post
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.theme.DimenTheme
import org.elleria.peers.widgets.WidgetTestRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WidgetPromptScreenTest {
    /**
     * env is the outer rule, so its setup is in place before anything composes and its cleanup
     * runs after the composition is gone.
     */
    private val env = WidgetTestRule()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * A getter, so Koin is resolved when the property is used, after env has run, not when the
     * test instance is built.
     */
    private val firestore get() = env.koin.get<FirebaseFirestoreService>()

    private fun awaitText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun previewAddWidgetFriendCodeOnceAndSkip() = runBlocking {
        val ann = env.signUp("ann")
        val bob = env.signUp("bob")
        // Shared with the second user through sharedWith and listed in postsUser1 of the
        // connection.
        val post = firestore.createPost(Post(ownerId = ann.uid, ownerUsername = "ann", sharedWith = listOf(bob.uid),
            storageUrl = "https://example.com/ann.jpg")).getOrThrow()
        firestore.createConnection(Connection(user1Id = ann.uid, user1Name = "ann", user2Id = bob.uid, user2Name = "bob",
            postsUser1 = listOf(post.id))).getOrThrow()
        // Turns on pin support in Robolectric's shadow, so the add-widget path can request a pin.
        shadowOf(AppWidgetManager.getInstance(env.app)).setRequestPinAppWidgetSupported(true)
        compose.setContent {
            DimenTheme {
                val navController = rememberNavController()
                NavHost(navController, startDestination = NavRoutes.WidgetPromptScreen.route) {
                    composable(NavRoutes.WidgetPromptScreen.route) { WidgetPromptScreen(navController = navController) }
                    composable(NavRoutes.CameraScreen.route) { Text("camera") }
                }
            }
        }

        // Waits for the signed-in user's name, then for the widget preview image, before checking
        // the prompt.
        awaitText("bob")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Widget preview")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Have an invite code?").assertExists()
        compose.onNodeWithText("later").performClick()
        // Choosing "later" stores that the invite popup was seen; the poll reads that flag with
        // runBlocking, and afterwards the prompt is no longer shown.
        compose.waitUntil(10_000) { runBlocking { env.koin.get<PreferencesRepository>().hasSeenFriendInvitePopup.first() } }
        compose.onNodeWithText("Have an invite code?").assertDoesNotExist()

        compose.onNodeWithText("Add Peers Widget").performClick()
        // Confirms the add after the add-widget button has been pressed.
        compose.onNodeWithText("Add").performClick()
        // Robolectric's launcher places the widget and answers the pin request's callback
        env.awaitOnMain { runBlocking { env.koin.get<WidgetPreferencesRepository>().selectedConnections.first() }.takeIf { it == listOf(ann.uid) } }

        // SKIP leaves for the camera route, and no prompt-screen node stays composed.
        compose.onNodeWithText("SKIP").performClick()
        awaitText("camera")
        assertTrue(compose.onAllNodesWithText("Add Peers Widget").fetchSemanticsNodes().isEmpty())
    }
}
