/*
 * Defines a back-arrow icon composable tinted white, loading its drawable from the generated
 * Compose resources.
 */
package org.elleria.peers.ui.profile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.painterResource
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.back

/**
 * Color.White replaces the drawable's own colors through the tint.
 */
internal val ProfileScreenBackLambdaWhite =
    @Composable { Icon(painter = painterResource(Res.drawable.back), contentDescription = "back", tint = Color.White) }
