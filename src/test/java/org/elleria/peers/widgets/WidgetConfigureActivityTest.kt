/*
 * Launches the widget configure activities for a result through ActivityScenario. WidgetTestRule
 * runs outside an empty Compose rule, which attaches to whichever activity sets content. The first
 * test places a small widget and flips toggles, checking that each choice reaches
 * WidgetPreferencesRepository at once. It then checks that Save returns RESULT_OK with the widget
 * id and enqueues the refresh work. The second test covers a launch with no widget id, a load
 * error that Retry clears once a user is signed in, and the screen for a user without connections.
 */
package org.elleria.peers.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Connection
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WidgetConfigureActivityTest {
    private val env = WidgetTestRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private val prefs get() = env.koin.get<WidgetPreferencesRepository>()

    /**
     * A null widgetId leaves the extra off entirely, so the activity starts with no widget to
     * configure.
     */
    private fun configure(activity: Class<out Activity>, widgetId: Int?) = ActivityScenario.launchActivityForResult<Activity>(
        Intent(env.app, activity).apply { widgetId?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) } })

    // the toggles in screen order: Everyone, My Posts, then one per connection
    private fun toggle(index: Int) = compose.onAllNodes(isToggleable())[index].performClick()

    private fun awaitText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun choicesAreSavedAndTheWidgetRefreshed() = runBlocking {
        val ann = env.signUp("ann")
        val bob = env.signUp("bob")
        env.koin.get<FirebaseFirestoreService>().createConnection(
            Connection(user1Id = ann.uid, user1Name = "ann", user2Id = bob.uid, user2Name = "bob")).getOrThrow()
        // placeWidget returns a GlanceId, and the activity needs the platform int id, which
        // GlanceAppWidgetManager maps back.
        val id = GlanceAppWidgetManager(env.app).getAppWidgetId(env.placeWidget(WidgetReceiver::class.java, 1))
        val scenario = configure(ChallengeWidgetConfigureActivity::class.java, id)
        awaitText("ann")

        // Everyone turns showMyPosts on and leaves the one connection selected.
        toggle(0)
        // takeIf yields null until the flag is true, which keeps the poll going.
        env.awaitOnMain { runBlocking { prefs.showMyPosts.first() }.takeIf { it } }
        assertEquals(listOf(ann.uid), prefs.selectedConnections.first())
        // Index 2 is the single connection's toggle, and turning it off empties the selection.
        toggle(2)
        env.awaitOnMain { runBlocking { prefs.selectedConnections.first() }.takeIf { it.isEmpty() } }

        compose.onNodeWithText("Save").performClick()
        // Save finishes with RESULT_OK and returns the same widget id; a missing extra would read
        // as the 0 default and fail the comparison.
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(id, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // Saving enqueues the refresh as unique work under this name.
        env.awaitOnMain { env.uniqueWork("challenge_widget_refresh_all") }
        // showMyPosts stays true after Save.
        assertEquals(true, prefs.showMyPosts.first())
    }

    @Test
    fun invalidIdNoConnectionsAndLoadErrors(): Unit = runBlocking {
        // With no widget id the activity finishes as cancelled.
        assertEquals(Activity.RESULT_CANCELED, configure(LargeWidgetConfigureActivity::class.java, null).result.resultCode)

        // use closes the scenario after the block; nobody has signed up yet in this test, so
        // loading fails and Retry appears.
        configure(LargeWidgetConfigureActivity::class.java, 2).use {
            awaitText("Retry")
            // Signed in, a retry replaces the error with the connections.
            env.signUp("ann")
            compose.onNodeWithText("Retry").performClick()
            // Once signed in, a user with no connections gets the invite text instead of a list.
            awaitText("Invite Friends to share your post")
        }

        env.signUp("bob")
        // A fresh launch after another sign-up goes straight to the same empty state, without a
        // retry.
        configure(LargeWidgetConfigureActivity::class.java, 2).use { awaitText("Invite Friends to share your post") }
    }
}
