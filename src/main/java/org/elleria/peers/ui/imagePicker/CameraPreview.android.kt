package org.elleria.peers.ui.imagePicker

import android.content.Context
import android.net.Uri
import android.util.Size

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner

import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine


import org.elleria.peers.service.BitmapUtils
import org.elleria.peers.service.SharedImage

/**
 * Composable that displays a camera preview using CameraX
 */
@Composable
fun CameraPreview(
    modifier: Modifier,
    onImageCaptured: (SharedImage) -> Unit,
    onError: (String) -> Unit,
    facing: Int,
    flashMode: Int
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Initialize the camera capture with the current context
    LaunchedEffect(context) {
        // Runs again whenever the context changes, so CameraCapture always holds the current one.
        CameraCapture.setContext(context)
    }

    // State for camera preview
    val previewUseCase = remember { Preview.Builder().build() }
    val previewView = remember {
        PreviewView(context).apply {

        }
    }

    // State for image capture
    val imageCapture = remember(facing, flashMode) {
        ImageCapture.Builder()
            .setTargetResolution(Size(1080, 1080))
            .build()
            .apply {
                // Set flash mode based on parameter
                when (flashMode) {
                    // flashMode is compared with FlashMode ordinals. OFF and any unknown value
                    // both turn the flash off.
                    FlashMode.AUTO.ordinal -> setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                    FlashMode.ON.ordinal -> setFlashMode(ImageCapture.FLASH_MODE_ON)
                    else -> setFlashMode(ImageCapture.FLASH_MODE_OFF)
                }
                
                // Set the shared ImageCapture reference for CameraCapture
                CameraCapture.setImageCapture(this)
            }
    }

    // Camera provider future
    val cameraProviderFuture = remember {
        ProcessCameraProvider.getInstance(context)
    }

    // Camera selector based on facing
    val cameraSelector = if (facing == CameraFacing.FRONT.ordinal) {
        CameraSelector.DEFAULT_FRONT_CAMERA
    } else {
        CameraSelector.DEFAULT_BACK_CAMERA
    }

    // Set up camera
    var camera by remember { mutableStateOf<Camera?>(null) }

    // Keyed on facing and flashMode because a change to either builds a new ImageCapture, which
    // must be rebound in place of the old one. The listener runs on the main thread once the
    // provider future completes.
    DisposableEffect(lifecycleOwner, facing, flashMode) {
        // apply returns its receiver, so cameraProvider is the future itself, and dispose calls
        // get() on it.
        val cameraProvider = cameraProviderFuture.apply {
            addListener({
                // Used to bind the lifecycle of cameras to the lifecycle owner
                val providerInitializationResult = cameraProviderFuture.get()

                // unbindAll comes first because the previous preview and capture use cases may
                // still be bound. On failure the error goes to onError and camera is not updated.
                try {
                    // Unbind use cases before rebinding
                    providerInitializationResult.unbindAll()

                    // Bind use cases to camera
                    camera = providerInitializationResult.bindToLifecycle(
                        lifecycleOwner,
                        cameraSelector,
                        previewUseCase,
                        imageCapture
                    )

                    // Connect the preview to the preview use case
                    previewUseCase.setSurfaceProvider(previewView.surfaceProvider)
                } catch (e: Exception) {
                    onError("Failed to bind camera use cases: ${e.message}")
                }
            }, ContextCompat.getMainExecutor(context))
        }

        // Cleanup runs right away once the provider is ready, and any exception from get() or
        // unbindAll is ignored.
        onDispose {
            // Release the bound use cases
            try {
                if (cameraProvider.isDone) cameraProvider.get().unbindAll()
            } catch (e: Exception) {
                // Ignore cleanup errors
            }
        }
    }

    // Display the camera preview
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The factory hands back the remembered PreviewView, so the same surface provider stays
        // attached across recompositions.
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * Extension function to take a picture with the ImageCapture instance
 */
@Throws(IOException::class)
fun ImageCapture.takePicture(
    context: Context,
    executor: Executor,
    onImageCaptured: (SharedImage) -> Unit,
    onError: (String) -> Unit
) {
    // Create temporary file to save the image
    val photoFile = File.createTempFile(
        "camera_photo",
        ".jpg",
        context.cacheDir
    )

    // Create output options
    val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

    val contentResolver = context.contentResolver

    // Take picture and process the result
    this.takePicture(
        outputOptions,
        executor,
        object : ImageCapture.OnImageSavedCallback {
            // This runs on the executor passed in. The JPEG is read back from the temporary file
            // in cacheDir.
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                // Convert the saved file to a URI/bitmap
                val uri = Uri.fromFile(photoFile)
                val bitmap = try {
                    BitmapUtils.getBitmapFromUri(uri, contentResolver)
                } finally {
                    photoFile.delete()
                }

                // A file that cannot be decoded is reported as an error rather than as an empty
                // image.
                if (bitmap != null) {
                    onImageCaptured(SharedImage(bitmap = bitmap))
                } else {
                    onError("Failed to create bitmap from captured image")
                }
            }

            override fun onError(exception: ImageCaptureException) {
                photoFile.delete()
                onError("Failed to capture image: ${exception.message}")
            }
        }
    )
}

/**
 * Extension function to get the camera provider
 */
suspend fun Context.getCameraProvider(): ProcessCameraProvider {
    return suspendCoroutine { continuation ->
        ProcessCameraProvider
            .getInstance(this)
            .also { cameraProvider ->
                cameraProvider.addListener({
                    continuation.resume(cameraProvider.get())
                }, ContextCompat.getMainExecutor(this))
            }
    }
}

/**
 * Capture a photo using CameraX
 */
fun capturePhoto(onImageCaptured: (SharedImage) -> Unit, onError: (String) -> Unit) {
    // This uses the ImageCapture that CameraPreview last registered with CameraCapture.
    CameraCapture.capturePhoto(onImageCaptured, onError)
}

fun toggleCameraFacing(currentFacing: Int): Int {
    // Any value other than the BACK ordinal toggles to BACK.
    return if (currentFacing == CameraFacing.BACK.ordinal) {
        CameraFacing.FRONT.ordinal
    } else {
        CameraFacing.BACK.ordinal
    }
}

fun toggleFlashMode(currentMode: Int): Int {
    // The modes cycle OFF → ON → AUTO → OFF, and any unknown value resets to OFF.
    return when (currentMode) {
        FlashMode.OFF.ordinal -> FlashMode.ON.ordinal
        FlashMode.ON.ordinal -> FlashMode.AUTO.ordinal
        else -> FlashMode.OFF.ordinal
    }
}
