/*
 * A full-screen viewer that shows one image on a black background, with a back button and the
 * owner's name laid over its top edge. The image URL and the name are read from ImageOnlyData
 * during composition, not from navigation arguments, so they must be set before this screen is
 * opened.
 */
package org.elleria.peers.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.navigation.NavController
import coil3.compose.AsyncImage
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.navigation.ImageOnlyData
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.primaryBlack
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.back

/**
 * The post image alone, from ImageOnlyData, with its owner's name and a back button over it.
 */
@Composable
fun ImageOnlyScreen(navController: NavController) {
    // Box stacks its children in order, so the Row below is drawn over the image.
    Box(modifier = Modifier.fillMaxSize().background(primaryBlack)) {
        // ContentScale.Fit keeps the whole image visible; any leftover space shows the black
        // background.
        AsyncImage(
            model = ImageOnlyData.imageUrl,
            contentDescription = "Image only",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(LocalAppDimens.current.pad16),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // popBackStack leaves this screen and returns to the entry below it on the back stack.
            IconButton(
                onClick = { navController.popBackStack() },
                modifier = Modifier.size(LocalAppDimens.current.icon35)
            ) {
                Icon(painter = painterResource(Res.drawable.back), contentDescription = "Back", tint = Color.White)
            }
            // The start padding separates the name from the back icon.
            Text(
                text = ImageOnlyData.ownerName,
                modifier = Modifier.padding(start = LocalAppDimens.current.pad16),
                color = Color.White,
                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
            )
        }
    }
}
