/*
 * Draws a dark-gray "+N" label in the Jua font with a small start padding. N is the number of the
 * user's reactions beyond three.
 */
package org.elleria.peers.ui.postFullScreen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

import org.jetbrains.compose.resources.Font
import org.elleria.peers.models.ReactionType
import org.elleria.peers.theme.LocalAppDimens

import peers.composeapp.generated.resources.Jua_Regular
import peers.composeapp.generated.resources.Res

/* synthetic lambda class */
internal class MultipleReactionOverflowLabel(
    private val userReactions: Set<ReactionType>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        // Five user reactions give "+2". The subtraction is not clamped, so three reactions give
        // "+0".
        val label = "+" + (userReactions.size - 3)
        val darkGray = Color.DarkGray
        val textFamily = FontFamily(Font(Res.font.Jua_Regular))
        // The text size comes from the theme's titleSmall style, and the padding comes from the
        // extraSmall value in LocalAppDimens.
        Text(
            label,
            Modifier.padding(start = LocalAppDimens.current.extraSmall),
            darkGray,
            MaterialTheme.typography.titleSmall.fontSize,
            fontFamily = textFamily
        )
    }
}
