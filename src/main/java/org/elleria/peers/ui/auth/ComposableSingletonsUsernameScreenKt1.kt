/*
 * Holds two fixed composable text lambdas for a username field: a gray "Username" label and a gray
 * hint stating the 3-8 character length. Both take their font size from MaterialTheme typography
 * when they run and use the Nunito_Regular font.
 */
package org.elleria.peers.ui.auth

import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

import org.jetbrains.compose.resources.Font

import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res

internal object `ComposableSingletons$UsernameScreenKt` {
  internal val `lambda$904287829`: @Composable () -> Unit = {
    Text(
      text = "Username",
      color = Color.Gray,
      fontSize = MaterialTheme.typography.titleLarge.fontSize,
      fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
    )
  }

  /**
   * Uses titleMedium rather than titleLarge, so this hint renders smaller than the label. The 3-8
   * range appears here only as display text.
   */
  internal val `lambda$_1819444684`: @Composable () -> Unit = {
    Text(
      text = "Enter a username (3-8 characters)",
      color = Color.Gray,
      fontSize = MaterialTheme.typography.titleMedium.fontSize,
      fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
    )
  }
}
