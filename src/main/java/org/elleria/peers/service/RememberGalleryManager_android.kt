/*
 * Returns a GalleryManager that opens the photo picker limited to images. When the user picks one,
 * the image is decoded into a SharedImage and handed to onResult.
 */
package org.elleria.peers.service

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberGalleryManager(onResult: (SharedImage) -> Unit): GalleryManager {
    val context = LocalContext.current
    val contentResolver = context.contentResolver

    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        uri?.let { nonNullUri ->
            val source = BitmapUtils.getBitmapFromUri(nonNullUri, contentResolver)
            onResult(SharedImage(source))
        }
    }

    // The same GalleryManager is returned on every recomposition.
    return remember {
        GalleryManager {
            galleryLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        }
    }
}
