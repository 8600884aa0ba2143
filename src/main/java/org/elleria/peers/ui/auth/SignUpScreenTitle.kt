/*
 * Draws the white "Signup" heading in headlineLarge Nunito Bold, with bottom padding of
 * vertical25. It is aligned against the Box whose scope the caller passes in, not against the lazy
 * item it sits in.
 */
package org.elleria.peers.ui.auth

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import org.jetbrains.compose.resources.Font
import org.elleria.peers.theme.LocalAppDimens
import peers.composeapp.generated.resources.Nunito_Bold
import peers.composeapp.generated.resources.Res

@Composable
internal fun LazyItemScope.SignUpHeader(
    boxScope: BoxScope
) {
        // Entering boxScope is what makes Modifier.align(Alignment) available, because that
        // modifier is a BoxScope member. CenterStart places the text at the vertical centre of the
        // start edge.
        with(boxScope) {
            Text(
                text = "Signup",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(bottom = LocalAppDimens.current.vertical25),
                color = Color.White,
                fontSize = MaterialTheme.typography.headlineLarge.fontSize,
                fontFamily = FontFamily(Font(Res.font.Nunito_Bold))
            )
        }
}
