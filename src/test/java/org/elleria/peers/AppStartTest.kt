/*
 * Launches MainActivity under Robolectric with native graphics and checks which route navigation
 * lands on in four starting states. These are signed out, signed in without a widget, signed in
 * with a bound widget, and launched with a post in the intent. Each test sets up its state before
 * calling start, through a new account, a widget binding or intent extras. tearDown closes the
 * activity, signs out and stops Koin, so the next test's app starts Koin again.
 */
package org.elleria.peers

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.elleria.peers.navigation.ImageFullScreenData
import org.elleria.peers.navigation.NavControllerProvider
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.widgets.WidgetReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The start: PeersApp and MainActivity as Robolectric runs them, App choosing the route that AppNavigation draws. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * Order 0 makes the manifest providers exist before the compose rule and before any activity
     * composes.
     */
    @get:Rule(order = 0)
    val providers = ManifestProvidersRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Set by start; tearDown uses a null-safe close so a test that fails before launching still
     * tears down.
     */
    private var activity: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        activity?.close()
        runBlocking { Firebase.auth.signOut() }
        stopKoin()
    }

    /**
     * Null until the shared nav controller exists and has a current destination, which is what
     * start waits on.
     */
    private fun route() = NavControllerProvider.manager.getNavController()?.currentDestination?.route

    /** Starts MainActivity with [intent] and waits until AppNavigation shows a route. */
    private fun start(intent: Intent = Intent(context, MainActivity::class.java)): String {
        // This must run before launch so that the app's composition reads the Koin started for
        // this test.
        pointComposeAtThisKoin()
        activity = ActivityScenario.launch(intent)
        // waitUntil throws after 30 seconds if no route appears, so a start that never navigates
        // fails here.
        compose.waitUntil(30_000) { route() != null }
        println("route: ${route()}")
        return route()!!
    }

    private fun signIn() = runBlocking {
        // A random address keeps accounts from colliding between tests; creating the account also
        // signs it in.
        Firebase.auth.createUserWithEmailAndPassword("${UUID.randomUUID()}@peers.test", "secret1")
    }

    @Test
    fun signedOutStartsOnTheAuthScreen() {
        assertEquals(NavRoutes.AuthScreen.route, start())
        // The start command's picture of the first screen.
        compose.waitForIdle()
        activity!!.onActivity {
            val view = it.window.decorView
            // The bitmap takes the decor view's measured size, and the PNG overwrites the same
            // file on each run.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }

    @Test
    fun signedInStartsOnTheWidgetPromptUntilAWidgetIsPlaced() {
        signIn()
        assertEquals(NavRoutes.WidgetPromptScreen.route, start())
    }

    @Test
    fun signedInWithAWidgetStartsOnTheCamera() {
        signIn()
        val manager = AppWidgetManager.getInstance(context)
        // Binding is refused unless allowed, so this line lets the next call register widget id 1
        // for WidgetReceiver as a placed widget.
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        manager.bindAppWidgetIdIfAllowed(1, ComponentName(context, WidgetReceiver::class.java))
        assertEquals(NavRoutes.CameraScreen.route, start())
    }

    @Test
    fun aPostInTheLaunchIntentOpensItFullScreen() {
        signIn()
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("POST_ID", "post-1").putExtra("IMAGE_URL", "images/p.jpg").putExtra("USERNAME", "ann")
        assertEquals(NavRoutes.ImageFullScreen.route, start(intent))
        // The post id from the POST_ID extra is what the full-screen route reads through
        // ImageFullScreenData.
        assertEquals("post-1", ImageFullScreenData.postId)
        // Started again from the launcher in the same process, the app opens on its signed-in start.
        activity!!.close()
        assertEquals(NavRoutes.WidgetPromptScreen.route, start())
    }
}
