/*
 * Root composable that chooses the first screen and then hosts app navigation. It injects
 * analytics, auth and preferences dependencies, registers the NavController globally, and runs a
 * one-shot coroutine that decides the start destination. A widget launch carrying a post id goes
 * straight to the full-screen image route; otherwise it waits up to five seconds for the signed-in
 * user and picks the auth, widget-prompt or camera route. Nothing is drawn until that coroutine
 * sets startDestination, and onNavigationReady is called once the decision is made on every path
 * through the launch logic.
 */
package org.elleria.peers

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.elleria.peers.data.preferences.PreferencesRepository
import org.elleria.peers.navigation.AppNavigation
import org.elleria.peers.navigation.ImageFullScreenData
import org.elleria.peers.navigation.NavControllerProvider
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.service.SetStatusBarColor
import org.elleria.peers.service.WidgetUtil
import org.elleria.peers.theme.DimenTheme
import org.elleria.peers.ui.analytics.AnalyticsWrapper
import org.elleria.peers.ui.analytics.createErrorParams
import org.elleria.peers.ui.auth.AuthViewModel
import org.elleria.peers.ui.imagePicker.ImagePickerViewModel

@Composable
fun App(onNavigationReady: () -> Unit = {}, imageFullScreenData: ImageFullScreenData? = null) {
    val analyticsWrapper: AnalyticsWrapper = koinInject()
    val imagePickerViewModel: ImagePickerViewModel = koinInject()

    println("DEBUG_APP: App composable started")
    analyticsWrapper.logEvent("peers_app_opened")
    println("DEBUG_APP: ImageFullScreenData received: $imageFullScreenData")

    SetStatusBarColor(getPlatformWindow())

    MaterialTheme {
        DimenTheme {
            // Null means the launch decision is not made yet; the block at the bottom renders
            // AppNavigation only after this holds a route.
            var startDestination by remember { mutableStateOf<String?>(null) }
            // Passed to AppNavigation with the start route; stays false unless an authenticated
            // launch finds the widget on the home screen.
            var isWidgetAdded by remember { mutableStateOf(false) }

            val authViewModel: AuthViewModel = koinViewModel()
            val preferencesRepository: PreferencesRepository = koinInject()
            val navController = rememberNavController()

            println("DEBUG_APP: NavController created")

            val isLoggedIn by preferencesRepository.isLoggedIn.collectAsState(false)
            val hasCompletedProfile by preferencesRepository.hasCompletedProfile.collectAsState(false)

            // Set up the navController for global access
            LaunchedEffect(navController) {
                // Keyed on navController, so this runs again only if a different controller
                // instance is remembered, keeping the global manager on the current one.
                println("DEBUG_APP: LaunchedEffect for NavController triggered")
                try {
                    NavControllerProvider.manager.setNavController(navController)
                    println("DEBUG_APP: NavController successfully set in manager")
                } catch (e: Exception) {
                    println("DEBUG_APP: Failed to set NavController: ${e.message}")
                    e.printStackTrace()
                }
            }

            // Determine start destination and ensure we call onNavigationReady only once
            LaunchedEffect(Unit) {
                // Keyed on Unit, so the decision runs once when App enters composition; a later
                // change to imageFullScreenData does not rerun it.
                println("DEBUG_APP: === Starting launch logic ===")

                // Handle widget launch first
                if (imageFullScreenData != null && imageFullScreenData.postId.isNotEmpty()) {
                    println("DEBUG_APP: === WIDGET LAUNCH DETECTED ===")
                    println("DEBUG_APP: ImageURL: ${imageFullScreenData.imageUrl}")
                    println("DEBUG_APP: PostID: ${imageFullScreenData.postId}")

                    // Store data in ImageFullScreenData object
                    ImageFullScreenData.imageUrl = imageFullScreenData.imageUrl
                    // Copies the widget's values into the shared ImageFullScreenData fields so
                    // code reading those fields sees this post, not the constructor argument.
                    ImageFullScreenData.postId = imageFullScreenData.postId
                    ImageFullScreenData.name = imageFullScreenData.name

                    // Navigate directly to PostFullScreen for widget launches
                    startDestination = NavRoutes.ImageFullScreen.route
                    println("DEBUG_APP: Widget launch - navigating directly to PostFullScreen")
                    // The early return skips the auth check entirely, so widget launches neither
                    // wait for auth restoration nor save or clear the stored auth state.
                    onNavigationReady()
                    return@LaunchedEffect
                }

                // Normal app launch flow
                try {
                    println("DEBUG_APP: Normal app launch - checking authentication...")

                    // Wait for Firebase to restore authentication state (with timeout)
                    val user = try {
                        // The 5000 ms limit applies to auth restoration only. The timeout is
                        // caught right here and becomes null, which leads to the auth screen
                        // instead of reaching the outer catch and its error analytics.
                        withTimeout(5000) { // 5 second timeout
                            authViewModel.awaitUserRestoration()
                        }
                    } catch (e: TimeoutCancellationException) {
                        println("DEBUG_APP: Auth restoration timed out, assuming user is signed out")
                        null // If timeout, assume user is signed out
                    }
                    // Any null user, whether restored as signed out or produced by the timeout,
                    // counts as unauthenticated.
                    val isAuthenticated = user != null

                    println("DEBUG_APP: Firebase auth state restored - authenticated: $isAuthenticated")

                    if (isAuthenticated) {
                        // Identify the restored user for analytics
                        user?.uid?.let { userId ->
                            analyticsWrapper.identifyUser(userId)
                        }

                        // Check if widget is added and determine navigation accordingly
                        isWidgetAdded = try {
                            // If the widget check throws, it counts as no widget, which sends the
                            // user to the widget prompt instead of the camera.
                            WidgetUtil.isWidgetOnHomeScreen()
                        } catch (e: Exception) {
                            false // Default to showing prompt
                        }

                        // With an authenticated user, widget present gives CameraScreen and widget
                        // absent gives WidgetPromptScreen.
                        startDestination = if (!isWidgetAdded) {
                            NavRoutes.WidgetPromptScreen.route
                        } else {
                            NavRoutes.CameraScreen.route
                        }

                        // Save authentication state
                        preferencesRepository.saveAuthState(true, true) // Assume completed profile

                    } else {
                        isWidgetAdded = false
                        // A signed-out user always starts on AuthScreen, and the stored auth flags
                        // are cleared to match.
                        startDestination = NavRoutes.AuthScreen.route

                        // Clear any stored auth state
                        preferencesRepository.clearAuthState()
                    }

                    println("DEBUG_APP: Final start destination determined: $startDestination")
                    analyticsWrapper.logEvent("peers_app startDestination: $startDestination")
                } catch (e: Exception) {
                    println("DEBUG_APP: Exception during authentication check: ${e.message}")
                    e.printStackTrace()
                    // This catch also covers failures after a destination was already chosen, such
                    // as saveAuthState throwing. In that case the camera or prompt route is
                    // replaced by AuthScreen.
                    isWidgetAdded = false
                    // Default to auth screen on any error
                    startDestination = NavRoutes.AuthScreen.route
                    println("DEBUG_APP: Fallback to AuthScreen due to error")

                    // Log auth error for analytics
                    analyticsWrapper.logEvent("auth_error", createErrorParams(e, mapOf("screen" to "App")))
                } finally {
                    // Always notify when the navigation decision is known,
                    // even if the outcome came from fallback/error handling.
                    onNavigationReady()
                    // Runs from finally, so the callback fires after startDestination has been
                    // assigned in the success, signed-out and error paths alike.
                    analyticsWrapper.logEvent("peers_app onNavigationReady")
                }
                println("DEBUG_APP: === Normal launch logic completed ===")
            }

            // Assigning startDestination triggers recomposition, and the first non-null value
            // becomes AppNavigation's start route together with the current isWidgetAdded.
            startDestination?.let { destination ->
                println("DEBUG_APP: === Rendering Navigation ===")
                println("DEBUG_APP: Start destination: $destination")
                println("DEBUG_APP: Widget added: $isWidgetAdded")

                AppNavigation(
                    navController = navController,
                    authViewModel = authViewModel,
                    startDestination = destination,
                    isWidgetAdded = isWidgetAdded
                )
                println("DEBUG_APP: AppNavigation rendered successfully")
                analyticsWrapper.logEvent("peers_app AppNavigation rendered successfully")
            } ?: run {
                // While the decision is pending, only this log runs and no screen content is
                // composed inside the themes.
                println("DEBUG_APP: Still waiting for start destination to be determined...")
            }
        }
    }
}
