/*
 * Holds fixed composable content: a green Nunito Medium "Dismiss" label, white back and camera
 * icons from generated resources, and a lazy-list spacer. As properties of one object, each lambda
 * is created once and the same instance is shared by every caller.
 */
package org.elleria.peers.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.primaryGreen
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.back
import peers.composeapp.generated.resources.camera

internal object ComposableSingletonsChatHistoryScreenKt {
  // Label of the dismiss text button
  val lambda_1285237799: @Composable RowScope.() -> Unit = {
    Text(
      text = "Dismiss",
      color = primaryGreen,
      fontSize = MaterialTheme.typography.titleMedium.fontSize,
      fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
    )
  }

  /**
   * Only the "Back" description tells accessibility services what this icon does, since it shows
   * no text.
   */
  val lambda_1754355204: @Composable () -> Unit = {
    Icon(
      painter = painterResource(Res.drawable.back),
      contentDescription = "Back",
      tint = Color.White
    )
  }

  val lambda_556556832: @Composable () -> Unit = {
    Icon(
      painter = painterResource(Res.drawable.camera),
      contentDescription = "Camera",
      tint = Color.White
    )
  }

  /**
   * The height is read from the current app dimensions when composed, so it follows whichever
   * dimension set is provided; the receiver makes it lazy-list item content.
   */
  val lambda_670068374: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(localAppDimens.current.pad16))
  }
}
