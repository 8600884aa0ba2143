package org.elleria.peers.navigation

/**
 * Each destination is a singleton subclass carrying its route string, so callers share one
 * spelling per screen.
 */
sealed class NavRoutes(val route: String) {
    object AuthScreen : NavRoutes("authScreen")
    object EmailAuthScreen : NavRoutes("emailAuthScreen")

    /**
     * The graph registers this pattern, and callers navigate with createRoute: createRoute("42")
     * gives "chatHistoryScreen/42", which fills the {connectionId} slot.
     */
    object ChatHistoryScreen : NavRoutes("chatHistoryScreen/{connectionId}") {
        fun createRoute(connectionId: String): String {
            return "chatHistoryScreen/$connectionId"
        }
    }
    object WidgetPromptScreen : NavRoutes("widgetPromptScreen")
    object UsernameScreen : NavRoutes("usernameScreen")
    object HomeScreen : NavRoutes("homeScreen")
    object CameraScreen : NavRoutes("cameraScreen")
    /**
     * This route begins with the digit 0, and navigate calls must use this exact string.
     */
    object OnBoarding : NavRoutes("0nBoarding")
    object InviteScreen : NavRoutes("inviteScreen")
    object ProfileScreen : NavRoutes("profileScreen")
    object HistoryScreen : NavRoutes("historyScreen")
    object ImageFullScreen : NavRoutes("imageFullScreen")
    object ImageOnlyScreen : NavRoutes("imageOnlyScreen")


}
