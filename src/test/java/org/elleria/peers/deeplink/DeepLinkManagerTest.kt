/*
 * Checks that a view intent handed to DeepLinkManager is held while no nav controller is
 * registered in the process-wide NavControllerProvider, and then opens the invite screen exactly
 * once after one appears. The test clears any controller left from earlier, sends the intent, and
 * runs the main looper for a second to show that nothing opened. It then installs a controller
 * whose graph has the camera and invite routes and runs the looper again. The manager comes from
 * the global Koin context, so that context must already be running when the class is built.
 */
package org.elleria.peers.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import org.elleria.peers.navigation.AndroidNavControllerManager
import org.elleria.peers.navigation.NavControllerProvider
import org.elleria.peers.navigation.NavRoutes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DeepLinkManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val deepLinkManager = GlobalContext.get().get<DeepLinkManager>()

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Moves time forward in 100 ms steps, sleeping real time and idling the Robolectric main
     * looper by the same amount, so both delays and posted main-thread work advance; 1000 gives
     * ten steps, and anything under 100 gives none.
     */
    private fun runMainFor(millis: Long) {
        repeat((millis / 100).toInt()) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        }
    }

    @Test
    fun inviteLinkWaitsForNavigationThenOpensInviteScreen() {
        // An activity started by another test leaves its nav controller in the process-wide provider.
        AndroidNavControllerManager::class.java.getDeclaredField("navController").apply { isAccessible = true }
            .set(NavControllerProvider.manager, null)
        // Counts success callbacks, so a second navigation would show up as 2 instead of passing
        // unnoticed.
        var opened = 0
        deepLinkManager.processIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://peersconnect.page.link/peers")),
            onSuccess = { opened++ }
        )
        runMainFor(1000)
        assertEquals(0, opened)

        val navController = NavHostController(context).apply {
            navigatorProvider.addNavigator(ComposeNavigator())
            graph = createGraph(startDestination = NavRoutes.CameraScreen.route) {
                composable(NavRoutes.CameraScreen.route) {}
                composable(NavRoutes.InviteScreen.route) {}
            }
        }
        NavControllerProvider.manager.setNavController(navController)
        // Fifteen steps give the waiting manager time to see the new controller and navigate from
        // the camera start destination.
        runMainFor(1500)

        assertEquals(1, opened)
        assertEquals(NavRoutes.InviteScreen.route, navController.currentDestination?.route)
    }
}
