/*
 * Draws the label inside a sharing button's row. While an invite is being processed it shows a
 * small black spinner. Otherwise it shows text that depends on whether the invite code holds any
 * non-blank text.
 */
package org.elleria.peers.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.Font
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res

@Composable
fun RowScope.SocialMediaSharingButtonContent(
    isProcessingInvite: MutableState<Boolean>,
    inviteCode: MutableState<String>
){
    // Reading both state values during composition makes this content recompose whenever the
    // processing flag or the code changes.
    if (isProcessingInvite.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.Black,
            strokeWidth = 2.dp
        )
    } else {
        // A code made only of whitespace counts as blank, so it still shows the grey Skip label
        // rather than the black Add Friend label.
        Text(
            text = if (inviteCode.value.isNotBlank()) "Add Friend" else "Skip",
            color = if (inviteCode.value.isNotBlank()) Color.Black else Color.Gray,
            fontSize = MaterialTheme.typography.titleMedium.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
        )
    }
}
