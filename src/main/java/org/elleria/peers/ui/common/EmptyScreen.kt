/*
 * Shows a centered placeholder: the app logo and a message stacked above one action button,
 * filling whatever space the parent gives it. The outer Box pads and centers the content. An outer
 * column centers two things vertically: an inner group (logo, fixed gap, message) and, below a
 * taller gap, the button. Padding, logo size and the gap above the button come from the current
 * LocalAppDimens value. The 24.dp gap and the corner radii are fixed. The button does nothing
 * itself; it only forwards taps to the caller's onClick.
 */
package org.elleria.peers.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.PrimaryGreen

import peers.composeapp.generated.resources.Nunito_Italic
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.peerLogo
import peers.composeapp.generated.resources.Res

/**
 * onClick defaults to an empty lambda, so callers may omit it; the button still renders and
 * accepts taps but nothing happens.
 */
@Composable
fun EmptyScreen(
    message: String,
    buttonName: String,
    onClick: () -> Unit = {}
) {
    // Read once per composition, this supplies the outer padding, the logo size and the gap above
    // the button.
    val dimens = LocalAppDimens.current

    // A transparent background draws nothing, so the parent's background stays visible; the
    // padding keeps content away from the edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .padding(dimens.pad16),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // Wrapping its height keeps the logo and message together as one block, which the
            // outer column then centers along with the button.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(Res.drawable.peerLogo),
                    contentDescription = "PeerLogo",
                    modifier = Modifier.size(dimens.logo80)
                )
                Spacer(modifier = Modifier.height(24.dp))
                // Setting the line height equal to the font size keeps wrapped lines of a long
                // message tight. White text is readable only if the backdrop behind this
                // transparent screen is dark.
                Text(
                    text = message,
                    color = Color.White,
                    fontSize = MaterialTheme.typography.headlineLarge.fontSize,
                    fontFamily = FontFamily(Font(Res.font.Nunito_Italic)),
                    textAlign = TextAlign.Center,
                    lineHeight = MaterialTheme.typography.headlineLarge.fontSize
                )
            }
            Spacer(modifier = Modifier.height(dimens.height80))
            Button(
                onClick = onClick,
                shape = RoundedCornerShape(10.dp, 0.dp, 10.dp, 0.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryGreen)
            ) {
                Text(
                    text = buttonName,
                    color = Color.Black,
                    fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                    fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
