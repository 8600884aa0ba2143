package org.elleria.peers.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.secondaryLightGray
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Nunito_Regular

/**
 * Round social media icon with its label below; clicking it runs [onClick].
 */
@Composable
private fun SocialMediaIcon(
    icon: DrawableResource,
    contentDescription: String,
    onClick: () -> Unit,
    iconSize: Dp = localAppDimens.current.logo50
) {
    // The clickable sits on the whole column, so the circle and its label form one tap target
    // running the same onClick.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The circle keeps a fixed logo80 size whatever iconSize is passed, so icons in a row stay
        // aligned; an iconSize larger than logo80 would be clipped by the circle.
        Box(
            modifier = Modifier.size(localAppDimens.current.logo80).clip(CircleShape)
                .background(secondaryLightGray), contentAlignment = Alignment.Center
        ) {
            // FillBounds stretches the drawable to exactly iconSize on both axes, ignoring its
            // aspect ratio.
            Image(
                painter = painterResource(icon),
                contentDescription = contentDescription,
                modifier = Modifier.size(iconSize),
                contentScale = ContentScale.FillBounds
            )
        }
        Spacer(Modifier.height(localAppDimens.current.small1))
        // contentDescription is used both as the image's accessibility text and as this visible
        // label.
        Text(
            text = contentDescription,
            color = Color.White,
            fontSize = MaterialTheme.typography.titleMedium.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
        )
    }
}
