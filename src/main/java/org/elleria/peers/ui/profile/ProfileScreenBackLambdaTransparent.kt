/*
 * Defines a back-arrow icon composable drawn fully transparent, so it occupies the icon's space
 * without being visible.
 */
package org.elleria.peers.ui.profile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.painterResource
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.back

/**
 * The accessibility label stays set even though the icon is invisible.
 */
internal val ProfileScreenBackLambdaTransparent =
    @Composable { Icon(painter = painterResource(Res.drawable.back), contentDescription = "back", tint = Color.Transparent) }
