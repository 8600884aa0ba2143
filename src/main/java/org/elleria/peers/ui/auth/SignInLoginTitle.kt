/*
 * Draws the white Login heading in Nunito Bold at headline-large size, with bottom padding and
 * CenterStart alignment taken from a captured BoxScope.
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
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Nunito_Bold

/**
 * The BoxScope is stored at construction so that the align modifier, which exists only inside that
 * scope, can be used when the title is later invoked with a LazyItemScope.
 */
class SignInLoginTitle(private val boxScope: BoxScope) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val boldFont = Res.font.Nunito_Bold

        // with makes boxScope the receiver, which is what brings align into reach here.
        with(boxScope) {
            Text(
                text = "Login",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(bottom = LocalAppDimens.current.vertical25),
                color = Color.White,
                fontSize = MaterialTheme.typography.headlineLarge.fontSize,
                fontFamily = FontFamily(Font(boldFont))
            )
        }
    }
}
