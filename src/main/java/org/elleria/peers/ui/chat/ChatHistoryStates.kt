/*
 * Loading, full-screen error and dismissible error-card views in the chat package, built from
 * theme colours, the pad16 spacing of LocalAppDimens and the Nunito Medium font. Each view is
 * stateless: what it shows and what its buttons do come only from the arguments, so the caller
 * decides when each state appears and when it goes away.
 */
package org.elleria.peers.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.Font
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.errorColor
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.theme.secondaryLightGray
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res

/**
 * Only a namespace: the object holds no state, so its function is called as
 * LoadingScreen.CenteredLoading.
 */
object LoadingScreen {
    // A spinner with a line of text under it, centred in the given area.
    @Composable
    fun CenteredLoading(modifier: Modifier = Modifier, message: String) {
        // The caller's modifier sets the area; Arrangement.Center only centres the spinner and
        // text when that area is larger than they are, for example with fillMaxSize.
        Column(
            modifier = modifier,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            CircularProgressIndicator(color = primaryGreen)
            // LocalAppDimens.current is read during composition, so the gap follows whatever
            // dimens the theme provides at this point in the tree.
            Spacer(modifier = Modifier.height(LocalAppDimens.current.pad16))
            Text(text = message, color = Color.White, fontFamily = FontFamily(Font(Res.font.Nunito_Medium)))
        }
    }
}

object ErrorScreen {
    // An error that fills the given area, with one action button under the message.
    @Composable
    fun FullScreenError(
        modifier: Modifier = Modifier,
        emoji: String,
        title: String,
        message: String,
        actionText: String,
        onAction: () -> Unit
    ) {
        // The padding is added after the caller's modifier, so it sits inside the area the caller
        // sized.
        Column(
            modifier = modifier.padding(LocalAppDimens.current.pad16),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(text = emoji, fontSize = MaterialTheme.typography.headlineMedium.fontSize)
            Spacer(modifier = Modifier.height(LocalAppDimens.current.pad16))
            Text(
                text = title,
                color = Color.White,
                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                textAlign = TextAlign.Center
            )
            // The message follows the title with no spacer between them, and it uses errorColor
            // rather than white.
            Text(text = message, color = errorColor, textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(LocalAppDimens.current.pad16))
            // onAction is passed through unchanged; the error stays on screen after the tap until
            // the caller stops showing it.
            Button(onClick = onAction, colors = ButtonDefaults.buttonColors(containerColor = primaryGreen)) {
                Text(text = actionText, color = primaryBlack)
            }
        }
    }
}

/**
 * An error shown above the content, dismissed by its button; compact cuts the text to two lines.
 */
@Composable
fun ErrorMessageCard(error: String, onDismiss: () -> Unit, modifier: Modifier = Modifier, isCompact: Boolean = false) {
    // Order matters here: clip comes before background so the grey fill is rounded, and the
    // horizontal padding comes last so it lies inside the grey card; there is no vertical padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(LocalAppDimens.current.pad16))
            .background(secondaryLightGray)
            .padding(horizontal = LocalAppDimens.current.pad16),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all the width the button leaves. With isCompact false,
        // maxLines is Int.MAX_VALUE, so the ellipsis can only appear in compact mode, after two
        // lines.
        Text(
            text = error,
            modifier = Modifier.weight(1f),
            color = errorColor,
            maxLines = if (isCompact) 2 else Int.MAX_VALUE,
            overflow = TextOverflow.Ellipsis
        )
        // Tapping only calls onDismiss; the card keeps no visibility flag, so it disappears only
        // when the caller stops composing it.
        TextButton(onClick = onDismiss, content = ComposableSingletonsChatHistoryScreenKt.lambda_1285237799)
    }
}
