package org.elleria.peers.ui.profile

import androidx.navigation.NavController
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.ui.analytics.AnalyticsViewModel

/**
 * Sign-out helper that delegates to the unified SignOutService
 */
internal suspend fun performSignOut(
    signOutService: SignOutService,
    navController: NavController,
    analyticsViewModel: AnalyticsViewModel,
    screenName: String,
) {
    // Every path ends on the auth screen; success, failure and exception differ only in the
    // analytics event logged.
    try {
        println("DEBUG_PROFILE: Starting sign-out process")
        
        // signOut catches its own exceptions and returns them as a failure Result, so this catch
        // mostly sees exceptions from navigation or logging.
        val result = signOutService.signOut()
        
        if (result.isSuccess) {
            println("DEBUG_PROFILE: Sign-out successful, navigating to auth")
            // Clear stack and go to auth
            navController.navigate(NavRoutes.AuthScreen.route) {
                // popUpTo(0) inclusive empties the whole back stack, so Back cannot return to
                // signed-in screens.
                popUpTo(0) { inclusive = true }
                // Only the success path sets launchSingleTop.
                launchSingleTop = true
            }
            analyticsViewModel.logEvent("$screenName Signout success")
        } else {
            println("DEBUG_PROFILE: Sign-out failed: ${result.exceptionOrNull()?.message ?: "Unknown error"}")
            // Still navigate to auth even if sign-out had issues
            navController.navigate(NavRoutes.AuthScreen.route) {
                popUpTo(0) { inclusive = true }
            }
            analyticsViewModel.logEvent("$screenName Signout failed")
        }
    } catch (e: Exception) {
        println("DEBUG_PROFILE: Exception during sign-out: ${e.message}")
        analyticsViewModel.logEvent("$screenName Exp during signout")
        // Still navigate to auth even if there might be cleanup issues
        navController.navigate(NavRoutes.AuthScreen.route) {
            popUpTo(0) { inclusive = true }
        }
    }
}
