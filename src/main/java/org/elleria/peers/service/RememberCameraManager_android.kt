/*
 * Returns a CameraManager whose action creates a fresh image URI and launches the camera to write
 * a photo there. On success the photo is decoded from that URI and passed to onResult. The URI
 * lives in rememberSaveable state because TakePicture reports only success, not the location, and
 * the state must outlast the activity being recreated while the camera is open.
 */
package org.elleria.peers.service

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberCameraManager(onResult: (SharedImage) -> Unit): CameraManager {
    val context = LocalContext.current
    val contentResolver = context.contentResolver

    var uri by rememberSaveable { mutableStateOf<Uri>(Uri.EMPTY) }

    val cameraLauncher =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.TakePicture()) { uriResult ->
            if (uriResult) {
                val source = BitmapUtils.getBitmapFromUri(uri, contentResolver)
                onResult(SharedImage(source))
            }
        }

    // Kept across recompositions; the action writes the saved uri state through the delegate.
    return remember {
        CameraManager {

            // Set before launch so the callback decodes the photo this launch wrote.
            uri = ComposeFileProvider.getImageUri(context)
            cameraLauncher.launch(uri)
        }
    }
}
