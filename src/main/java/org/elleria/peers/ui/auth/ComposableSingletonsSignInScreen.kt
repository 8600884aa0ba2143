/*
 * Holds fixed composable lambdas for the sign-in screen: two gray field labels, two white button
 * contents and an OR divider for a lazy list. Each is stored once as a val on the object, so every
 * caller that passes one reuses the same lambda instance. Font sizes come from MaterialTheme
 * typography and spacing from LocalAppDimens, so the sizes follow whatever theme is current where
 * the lambda is invoked.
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
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Nunito_Light
import peers.composeapp.generated.resources.Nunito_Regular

internal object ComposableSingletonsSignInScreen {
    //Singleton lambdas:
    val lambda174110147: @Composable () -> Unit = {
        Text(
            text = "Email",
            color = Color.Gray,
            fontSize = MaterialTheme.typography.titleLarge.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
        )
    }

    /**
     * Same styling as lambda174110147, only the label text differs.
     */
    val lambda2084546036: @Composable () -> Unit = {
        Text(
            text = "Password",
            color = Color.Gray,
            fontSize = MaterialTheme.typography.titleLarge.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
        )
    }

    /**
     * The RowScope receiver matches the content slot of Row-based composables such as Material
     * buttons; the receiver itself is not used inside.
     */
    val resetPasswordButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Forgot Password?",
            color = Color.White,
            fontSize = MaterialTheme.typography.titleLarge.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
        )
    }

    /**
     * Same styling as resetPasswordButtonContent, only the text differs.
     */
    val signUpButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Create an account.",
            color = Color.White,
            fontSize = MaterialTheme.typography.titleLarge.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
        )
    }

    /**
     * The LazyItemScope receiver lets this be emitted as a lazy-list item: a divider row followed
     * by a height50 gap.
     */
    val lambda1790180133: @Composable (LazyItemScope.() -> Unit) = {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Both rules take weight(1f), so they split the width left over after the text equally
            // and keep OR centred. CenterVertically overrides the row's Top alignment, so this 1dp
            // line sits at the text's middle.
            Box(
                modifier = Modifier
                    .height(1.dp)
                    .weight(1f)
                    .align(Alignment.CenterVertically)
                    .background(Color.White.copy(alpha = .3f))
            )
            // Padding small1 keeps a gap on each side between the text and the rules.
            Text(
                text = "OR",
                modifier = Modifier.padding(horizontal = LocalAppDimens.current.small1),
                color = Color.White.copy(alpha = .3f),
                fontSize = MaterialTheme.typography.headlineLarge.fontSize,
                fontFamily = FontFamily(Font(Res.font.Nunito_Light))
            )
            // Without this second weighted rule, the left rule would take all the free width and
            // push OR to the right edge.
            Box(
                modifier = Modifier
                    .height(1.dp)
                    .weight(1f)
                    .align(Alignment.CenterVertically)
                    .background(Color.White.copy(alpha = .3f))
            )
        }
        Spacer(modifier = Modifier.height(LocalAppDimens.current.height50))
    }
}
