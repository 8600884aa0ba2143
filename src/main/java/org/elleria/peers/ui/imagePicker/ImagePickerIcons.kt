package org.elleria.peers.ui.imagePicker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import peers.composeapp.generated.resources.Multiply
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Send
import peers.composeapp.generated.resources.camera
import peers.composeapp.generated.resources.flip_camera
import peers.composeapp.generated.resources.gallery

// Placeholder of the caption field over a captured image.
internal val captionPlaceholder: @Composable () -> Unit = {
    Text(
        text = "Add a caption",
        color = Color.White.copy(alpha = 0.7f),
        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
        fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
}

// Label of the button that asks for the camera permission.
@Composable
internal fun RowScope.ButtonContent() {
    // The RowScope receiver means this can only be used inside a Row, such as a button's content
    // slot; the label is black, so it needs a light button behind it to be readable.
    Text(
        text = "Grant Permission",
        color = Color.Black,
        fontSize = MaterialTheme.typography.titleMedium.fontSize,
        fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
    )
}

@Composable
internal fun CameraFacingIcon() {
    // The 24 dp size matches CameraFacingIconTransparent, so showing either one keeps the flip
    // button the same size.
    Icon(
        painter = painterResource(Res.drawable.flip_camera),
        contentDescription = "Flip Camera",
        modifier = Modifier.size(24.dp),
        tint = Color.White
    )
}

// Keeps the flip button's place in the row while an image is shown.
@Composable
internal fun CameraFacingIconTransparent() {
    // A null contentDescription keeps the invisible icon out of accessibility services.
    Icon(
        painter = painterResource(Res.drawable.flip_camera),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = Color.Transparent
    )
}

// The camera while nothing is captured, send once an image is held.
@Composable
internal fun CaptureButtonContent(capturedImage: State<ImageBitmap?>) {
    // Reading capturedImage.value here makes this icon recompose when an image appears or is
    // cleared; null picks the camera drawable and the Capture description, and any image picks
    // Send.
    Icon(
        painter = painterResource(if (capturedImage.value == null) Res.drawable.camera else Res.drawable.Send),
        contentDescription = if (capturedImage.value == null) "Capture" else "Send",
        modifier = Modifier.size(32.dp),
        tint = Color.White
    )
}

@Composable
internal fun ResetIcon() {
    Icon(
        painter = painterResource(Res.drawable.Multiply),
        contentDescription = "Reset",
        modifier = Modifier.size(24.dp),
        tint = Color.White
    )
}

@Composable
internal fun GalleryIcon() {
    Icon(
        painter = painterResource(Res.drawable.gallery),
        contentDescription = "Gallery",
        modifier = Modifier.size(24.dp),
        tint = Color.White
    )
}
