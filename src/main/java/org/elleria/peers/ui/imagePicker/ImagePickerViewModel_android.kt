package org.elleria.peers.ui.imagePicker

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.io.ByteArrayOutputStream
import kotlinx.datetime.Clock

fun getImageBytes(imageBitmap: ImageBitmap): ByteArray {
    val androidBitmap = imageBitmap.asAndroidBitmap()
    val stream = ByteArrayOutputStream()
    // JPEG keeps no alpha channel, and quality 80 gives up some detail to shrink the file.
    androidBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
    return stream.toByteArray()
}

fun generateImagePath(): String {
    // Signed-out uploads all share the "anonymous" prefix, so only the millisecond timestamp tells
    // their paths apart.
    val userId = Firebase.auth.currentUser?.uid ?: "anonymous"
    return "images/$userId-${Clock.System.now().toEpochMilliseconds()}.jpg"
}

/**
 * The platform bitmap of a captured or picked image as a Compose image. A missing bitmap (one
 * that could not be decoded) fails the conversion.
 */
fun getPlatformImageBitmap(bitmap: Bitmap?): ImageBitmap = requireNotNull(bitmap) { "No bitmap to convert" }.asImageBitmap()
