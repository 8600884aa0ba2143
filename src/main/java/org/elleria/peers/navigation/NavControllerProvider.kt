package org.elleria.peers.navigation

/**
 * Exposes one AndroidNavControllerManager, created once, so every caller of manager shares the
 * same stored NavController.
 */
object NavControllerProvider {
    private val instance = AndroidNavControllerManager()

    val manager: NavControllerManager get() {
        println("DEBUG_NAV: Getting NavControllerManager instance")
        return instance
    }
}
