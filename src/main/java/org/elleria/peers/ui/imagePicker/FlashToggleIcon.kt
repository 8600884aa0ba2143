/*
 * Draws the camera flash toggle icon in white, choosing both the drawable and its size by
 * comparing the integer flash state against FlashMode ordinals.
 */
package org.elleria.peers.ui.imagePicker

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.flash_auto
import peers.composeapp.generated.resources.flash_off
import peers.composeapp.generated.resources.flash_on

@Composable
fun FlashToggleIcon(flashMode: State<Int>) {
    // Any value matching neither the ON nor the AUTO ordinal, including an out-of-range integer,
    // falls through to the off drawable.
    val flashToggleIcon = painterResource(
        if (flashMode.value == FlashMode.ON.ordinal) {
            Res.drawable.flash_on
        } else if (flashMode.value == FlashMode.AUTO.ordinal) {
            Res.drawable.flash_auto
        } else {
            Res.drawable.flash_off
        }
    )

    Icon(
        painter = flashToggleIcon,
        contentDescription = "Toggle Flash",
        modifier = Modifier
            .size( if (flashMode.value == FlashMode.ON.ordinal) {
                18.dp
            } else {
                // Only AUTO shrinks to 14.dp, while ON and every other value render at 18.dp.
                if (flashMode.value == FlashMode.AUTO.ordinal) {
                    14.dp
                } else {
                    18.dp
                }
            }),
        tint = Color.White
    )
}
