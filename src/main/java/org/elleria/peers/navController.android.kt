/*
 * Provides a composable property that remembers a NavHostController across recompositions.
 */
package org.elleria.peers

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController

val navController: NavHostController
    @Composable
    get() = rememberNavController()
