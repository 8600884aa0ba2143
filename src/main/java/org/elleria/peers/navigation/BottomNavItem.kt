/*
 * Pairs an icon painter and title with one bottom navigation route.
 */
package org.elleria.peers.navigation

import androidx.compose.ui.graphics.painter.Painter

data class BottomNavItem(
    val icon: Painter,
    val title: String,
    val route: String
)
