package org.elleria.peers.navigation

import androidx.navigation.NavController

/**
 * Contract for storing a NavController and navigating by route; the getter may return null.
 */
interface NavControllerManager {
    fun getNavController(): NavController?
    fun setNavController(controller: NavController)
    fun navigateTo(route: String)
}
