/*
 * Holds one nullable NavController and forwards route strings to it, printing each step to stdout.
 * setNavController must run before navigateTo works; until then navigateTo logs and returns
 * without throwing. Exceptions thrown by navigate are caught and printed, so a bad route does not
 * reach the caller.
 */
package org.elleria.peers.navigation

import androidx.navigation.NavController

class AndroidNavControllerManager : NavControllerManager {
    /**
     * Null until setNavController is called; each later call replaces the stored controller.
     */
    private var navController: NavController? = null

    override fun getNavController(): NavController? {
        println("DEBUG_NAV: Getting NavController, available: ${navController != null}")
        return navController
    }

    override fun setNavController(controller: NavController) {
        println("DEBUG_NAV: Setting NavController in AndroidNavControllerManager")
        navController = controller
        println("DEBUG_NAV: NavController set successfully: ${controller != null}")
    }

    override fun navigateTo(route: String) {
        println("DEBUG_NAV: Attempting to navigate to route: $route")
        // The local copy lets the null check and the navigate call act on the same reference.
        val navController = this.navController
        if (navController == null) {
            println("DEBUG_NAV: Navigation failed - NavController is null")
            return
        }

        try {
            navController?.navigate(route)
            println("DEBUG_NAV: Navigation command executed")
        } catch (e: Exception) {
            println("DEBUG_NAV: Navigation failed with exception: ${e.message}")
            e.printStackTrace()
        }
    }
}
