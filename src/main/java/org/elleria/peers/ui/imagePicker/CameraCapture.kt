package org.elleria.peers.ui.imagePicker

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.core.content.ContextCompat
import org.elleria.peers.service.SharedImage

/**
 * Holds the context and the ImageCapture that CameraPreview last set up, so a capture can be
 * started from outside the preview.
 */
object CameraCapture {
    private var context: Context? = null
    private var imageCapture: ImageCapture? = null

    fun setContext(context: Context) {
        this.context = context.applicationContext
    }

    fun setImageCapture(imageCapture: ImageCapture) {
        this.imageCapture = imageCapture
    }

    fun capturePhoto(onImageCaptured: (SharedImage) -> Unit, onError: (String) -> Unit) {
        val context = context
        val imageCapture = imageCapture
        if (context == null || imageCapture == null) {
            onError("Camera is not ready")
            return
        }
        imageCapture.takePicture(context, ContextCompat.getMainExecutor(context), onImageCaptured, onError)
    }
}
