/*
 * Holds four fixed composable lambdas that draw text for a sign-up form. Three are gray field
 * labels for email, password and confirm-password, and one is a white login prompt. None of them
 * takes parameters, so each instance can be reused on every recomposition. Font size is read from
 * the current MaterialTheme titleLarge style when a lambda runs. Each call builds a FontFamily
 * from the Nunito_Regular resource.
 */
package org.elleria.peers.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import org.jetbrains.compose.resources.Font
import org.elleria.peers.theme.LocalAppDimens

import peers.composeapp.generated.resources.Nunito_Light
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res

/**
 * Only code in this module can reach these members. Callers pass the fields as slot content rather
 * than invoking them directly.
 */
internal object `ComposableSingletons$SignUpScreenKt` {
  /**
   * The gray label style is repeated in each field label rather than shared, so a style change
   * must be made in all three.
   */
  internal val `lambda$174615965`: @Composable () -> Unit = {
    Text(
      text = "Email",
      color = Color.Gray,
      fontSize = MaterialTheme.typography.titleLarge.fontSize,
      fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
    )
  }

  internal val `lambda$_1900105196`: @Composable () -> Unit = {
    Text(
      text = "Password",
      color = Color.Gray,
      fontSize = MaterialTheme.typography.titleLarge.fontSize,
      fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
    )
  }

  internal val `lambda$_836916587`: @Composable () -> Unit = {
    Text(
      text = "Confirm Password",
      color = Color.Gray,
      fontSize = MaterialTheme.typography.titleLarge.fontSize,
      fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
    )
  }

  /**
   * The RowScope receiver means this lambda can only be passed where row-scoped content is
   * expected. Its white text sets it apart from the gray labels above.
   */
  internal val `lambda$244466021`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Already have an account? Login",
      color = Color.White,
      fontSize = MaterialTheme.typography.titleLarge.fontSize,
      fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
    )
  }
}
