/*
 * Draws the label inside the invite button. While an invite is being processed it shows a small
 * black spinner. Otherwise it shows text whose wording and colour depend on whether a code has
 * been typed.
 */
package org.elleria.peers.ui.invite

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.Font
import org.elleria.peers.theme.LocalAppDimens
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Nunito_Medium

@Composable
private fun RowScope.InviteButtonContent(isProcessingInvite: MutableState<Boolean>, inviteCode: MutableState<String>) {
    // Reading both state values here makes the content recompose whenever processing starts or
    // stops and whenever the code text changes.
    if (isProcessingInvite.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(LocalAppDimens.current.size25),
            color = Color.Black,
            strokeWidth = 2.dp
        )
    } else {
        // isNotBlank treats whitespace-only input, such as three spaces, as no code, so the button
        // keeps showing gray "Skip" until a visible character is typed.
        val isInviteCodeEntered = inviteCode.value.isNotBlank()
        Text(
            text = if (isInviteCodeEntered) "Add Friend" else "Skip",
            color = if (isInviteCodeEntered) Color.Black else Color.Gray,
            fontSize = MaterialTheme.typography.titleMedium.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
        )
    }
}
