/*
 * Draws the image picker screen: a square camera area on top and a row of three controls below.
 * The camera area shows one of three things. If `capturedImage` holds a bitmap, it shows that
 * photo with an upload-status overlay and a caption field. Otherwise, if permission is granted, it
 * shows the live camera preview with a flash toggle. Otherwise it shows a permission prompt. The
 * control row changes with the same image check, so capture becomes send and gallery becomes reset
 * once a photo exists. The caller owns all state as `State` holders, and reading `.value` here
 * makes the UI recompose when they change. The function writes only `captionText` and
 * `isCaptureAnimating` itself; every other action goes to `viewModel`, `galleryManager` or the
 * analytics calls.
 */
package org.elleria.peers.ui.imagePicker

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.Font
import org.elleria.peers.service.GalleryManager
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.PrimaryGreen
import org.elleria.peers.theme.SecondaryLightGray
import org.elleria.peers.theme.ErrorColor
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.logError
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res

/**
 * Main composable for the Image Picker screen
 */

@Composable
internal fun ImagePickerContent(
    analyticsViewModel: AnalyticsViewModel,
    screenName: String,
    viewModel: ImagePickerViewModel,
    capturedImage: State<ImageBitmap?>,
    isUploading: State<Boolean>,
    uploadSuccess: State<Boolean>,
    uploadError: State<String?>,
    uploadProgress: State<Float>,
    captionFocusRequester: FocusRequester,
    captionText: MutableState<String>,
    cameraPermissionGranted: State<Boolean>,
    cameraFacing: State<Int>,
    flashMode: State<Int>,
    focusManager: FocusManager,
    galleryManager: GalleryManager,
    captureScale: State<Float>,
    captureAlpha: State<Float>,
    currentStage: State<ImagePickerStage>,
    isCaptureAnimating: MutableState<Boolean>
) {
    // The outer column fills the screen with horizontal padding and centres its children, so the
    // camera square and the control row share one centre line.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                horizontal = LocalAppDimens.current.pad16
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        //main box
        Box(
            modifier = Modifier
                .size(LocalAppDimens.current.camPrev) 
                .aspectRatio(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF1E1E1E)),
            contentAlignment = Alignment.Center
        ) {
            // Reading the value into a local lets the null check smart-cast, and the same bitmap
            // then serves as both the `Image` source and the effect key.
            val currentImage = capturedImage.value
            if (currentImage != null) {
                // This runs in an effect keyed on the image, so it logs once per capture, not on
                // every recomposition while an image is shown.
                LaunchedEffect(currentImage) { analyticsViewModel.logEvent("$screenName captured Image") }
                // `ContentScale.Crop` fills the whole square box and cuts off any overflow. The
                // box is forced to 1:1 above, so a 4:3 photo loses strips from its long sides.
                Image(
                    bitmap = currentImage,
                    contentDescription = "Captured Image",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                
                // Show upload progress/status overlay
                if (isUploading.value || uploadSuccess.value || uploadError.value != null) {
                    // This box is declared after the `Image` inside the same `Box`, so it draws on
                    // top. The 60% black scrim dims the photo so the white status text stays
                    // readable.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.6f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Holds the status indicator and its label stacked and centred inside the
                        // scrim.
                        Column(
                            modifier = Modifier.padding(LocalAppDimens.current.pad16),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // `when` takes the first true branch, so uploading outranks success,
                            // and success outranks error. For example, if `isUploading` is true
                            // while `uploadError` still holds a message, only the progress ring
                            // shows.
                            when {
                                isUploading.value -> {
                                    // This call sits directly in the composition body, not in an
                                    // effect, so it runs on each recomposition of this branch
                                    // while uploading.
                                    analyticsViewModel.logEvent("$screenName Image isUploading")

                                    // `uploadProgress` is read as a fraction where 1 means
                                    // complete. The ring and the percentage text below both come
                                    // from the same read.
                                    CircularProgressIndicator(
                                        progress = uploadProgress.value,
                                        modifier = Modifier.size(LocalAppDimens.current.small1),
                                        color = PrimaryGreen
                                    )
                                    Spacer(modifier = Modifier.height(8.dp))
                                    // The fraction is scaled by 100 and `toInt` truncates toward
                                    // zero. For example, 0.457 shows "45%" and 0.999 shows "99%",
                                    // so "100%" appears only at exactly 1.0.
                                    Text(
                                        text = "${(uploadProgress.value * 100).toInt()}%",
                                        color = Color.White
                                    )
                                }
                                // Reached only when `isUploading` is false and `uploadSuccess` is
                                // true.
                                uploadSuccess.value -> {
                                    // Like the uploading branch, this logs from the composition
                                    // body, so it runs on each recomposition while success is
                                    // shown.
                                    analyticsViewModel.logEvent("$screenName Image uploadSuccess")
                                    Icon(
                                        imageVector = Icons.Default.Check,
                                        contentDescription = "Sent",
                                        modifier = Modifier.size(LocalAppDimens.current.logo50),
                                        tint = Color.Green
                                    )
                                    Spacer(modifier = Modifier.height(LocalAppDimens.current.small1))
                                    Text(
                                        text = "Sent",
                                        color = Color.White
                                    )
                                }
                                // Reached only when neither uploading nor success is true and an
                                // error message is present.
                                uploadError.value != null -> {

                                    // Reports a structured error. The message is wrapped in an
                                    // `Exception`, and the map tags it with the screen name and
                                    // the action so it can be grouped. The `?:` fallback supplies
                                    // text if the second read of `uploadError` yields null.
                                    logError(
                                        analyticsViewModel,
                                        "image_upload_error",
                                        Exception(uploadError.value ?: "Unknown upload error"),
                                        mapOf(
                                            "screen" to screenName,
                                            "action" to "upload_image",
                                            "has_error_msg" to (uploadError.value != null).toString()
                                        )
                                    )

                                    Icon(
                                        imageVector = Icons.Default.Warning,
                                        contentDescription = "Upload Error",
                                        modifier = Modifier.size(LocalAppDimens.current.logo50),
                                        tint = ErrorColor
                                    )
                                    Spacer(modifier = Modifier.height(LocalAppDimens.current.small1))
                                    // Shows the error message itself in the error colour, and
                                    // falls back to a fixed label if the value reads null.
                                    Text(
                                        text = uploadError.value ?: "Sending failed",
                                        color = ErrorColor
                                    )
                                }
                            }
                        }
                    }
                }

                // A second full-size box, drawn after the scrim, so the caption field and counter
                // stay on top of the status overlay. `BottomCenter` alignment plus bottom padding
                // pins the caption near the lower edge of the photo.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = LocalAppDimens.current.small1),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    // Full width, so the single-line text field below can span the whole photo.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally

                    ) {

                        // The caption field's container and indicator colours are transparent, so
                        // only white, shadowed, centred text appears over the photo.
                        // `captionFocusRequester` lets the caller move focus into the field, and
                        // every focus change is reported to `viewModel.setCaptionFocus`.
                        OutlinedTextField(
                            value = captionText.value,
                            onValueChange = {
                                // Limit caption length to 30 characters
                                if (it.length <= 30) {
                                    // An edit that would exceed 30 characters is dropped whole
                                    // rather than trimmed. For example, pasting 35 characters into
                                    // an empty field leaves it empty. The analytics event below
                                    // fires for every edit attempt, accepted or not.
                                    captionText.value = it
                                }

                                analyticsViewModel.logEvent("$screenName Entering Caption")
                                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(captionFocusRequester)
                                .onFocusChanged { focusState ->
                                    viewModel.setCaptionFocus(focusState.isFocused)
                                },
                            textStyle = TextStyle(
                                color = Color.White,
                                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                                fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                                textAlign = TextAlign.Center,
                                shadow = androidx.compose.ui.graphics.Shadow(
                                    color = Color.Black.copy(alpha = 0.8f),
                                    offset = Offset(1f, 1f),
                                    blurRadius = 3f
                                )
                            ),
                            placeholder = captionPlaceholder,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                cursorColor = Color.White,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent
                            )

                        )
                    }

                    // The counter shows only when the caption is non-empty; 12 characters shows
                    // "12/30". `align(BottomEnd)` places it in the bottom-right of the enclosing
                    // box, beside the centred field.
                    if (captionText.value.isNotEmpty()) {
                        // Uses the same shadow as the caption text so the counter stays readable
                        // over bright photos.
                        Text(
                            text = "${captionText.value.length}/30",
                            modifier = Modifier
                                .padding(LocalAppDimens.current.small1)
                                .align(Alignment.BottomEnd),
                            color = Color.White,
                            style = androidx.compose.material.MaterialTheme.typography.caption.copy(
                                shadow = androidx.compose.ui.graphics.Shadow(
                                    color = Color.Black.copy(alpha = 0.8f),
                                    offset = Offset(1f, 1f),
                                    blurRadius = 3f
                                )
                            )
                        )
                    }
                }

            } else if (cameraPermissionGranted.value) {
                // Gets the current facing and flash values as plain ints, so toggling either in
                // the view model recomposes the preview with new arguments. A captured or shared
                // image goes to `viewModel.processSharedImage`. Errors are printed, reported as a
                // structured `camera_error`, and also logged as a plain event.
                CameraPreview(
                    Modifier.fillMaxSize(),
                    onImageCaptured = { sharedImage ->
                        viewModel.processSharedImage(sharedImage)
                    },
                    onError = { error ->
                        println("Camera error: $error")
                        logError(
                            analyticsViewModel,
                            eventName = "camera_error",
                            error = Exception("Failed to capture image"),
                            additionalParams = mapOf("screen" to screenName, "action" to "capture_image")
                        )
                        analyticsViewModel.logEvent(screenName +" Camera error")

                    },
                    facing = cameraFacing.value,
                    flashMode = flashMode.value
                )

                // Declared after the preview inside the same `Box`, so it draws over it.
                // `BottomEnd` puts the flash toggle in the lower-right corner of the preview.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(LocalAppDimens.current.pad16),
                    contentAlignment = Alignment.BottomEnd
                ) {
                    // The tap only asks the view model to change the flash mode. The icon follows
                    // the change because it reads the `flashMode` state.
                    IconButton(
                        onClick = { viewModel.toggleFlashMode() },
                        modifier = Modifier
                            .size(LocalAppDimens.current.logo50)
                            .background(
                                color = SecondaryLightGray.copy(alpha = 0.3f),
                                shape = CircleShape
                            )
                    ) {
                        // The `State` holder itself is passed, not its value, so the icon reads
                        // the current mode on its own.
                        FlashToggleIcon(flashMode = flashMode)
                    }
                }
            } else {
                // Logged in an effect, so it logs once each time permission is shown missing, not
                // on every recomposition.
                LaunchedEffect(Unit) { analyticsViewModel.logEvent("$screenName showing rqCamPerm") }

                // Show permission request UI when camera permission is not granted
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The `\n` forces the prompt onto two centred lines.
                    Text(
                        text = "Kindly grant camera permission\n to click images",
                        color = Color.LightGray,
                        fontSize = MaterialTheme.typography.headlineMedium.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical25))
                    // The corners are asymmetric: rounded at top-start and bottom-end, square at
                    // the other two. `requestCameraPermission` gets an empty callback, so the box
                    // leaves this prompt only when `cameraPermissionGranted` turns true.
                    Button(
                        onClick = {
                            analyticsViewModel.logEvent("$screenName Grant cam Clicked")
                            viewModel.requestCameraPermission { }
                                  },
                        modifier = Modifier.height(LocalAppDimens.current.height50),
                        shape = RoundedCornerShape(
                            topStart = 10.dp,
                            topEnd = 0.dp,
                            bottomEnd = 10.dp,
                            bottomStart = 0.dp
                        ),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = PrimaryGreen,
                            disabledBackgroundColor = SecondaryLightGray
                        )
                    ) {
                        ButtonContent()
                    }
                }
            }
        }

        // Vertical gap between the camera square and the control row, using the same dimension as
        // the gap in the permission prompt.
        Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical25))
        
        // Navigation controls row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {


            // Camera flip button, or a disabled transparent placeholder
            if (capturedImage.value == null) {
                // Left slot while no photo exists: the active camera flip button, which asks the
                // view model to swap cameras.
                IconButton(
                    onClick = { viewModel.toggleCameraFacing() },
                    modifier = Modifier
                        .size(LocalAppDimens.current.camPrevBt)
                        .background(
                            color = SecondaryLightGray.copy(alpha = 0.6f),
                            shape = CircleShape
                        )
                ) {
                    CameraFacingIcon()
                }
            } else {
                // Once a photo exists, a disabled, transparent button of the same size takes the
                // slot. Keeping the slot filled stops the `SpaceEvenly` row from shifting the
                // capture button sideways.
                IconButton(
                    onClick = { viewModel.toggleCameraFacing() },
                    modifier = Modifier
                        .size(LocalAppDimens.current.camPrevBt)
                        .background(
                            color = Color.Transparent
                        ),
                    enabled = false
                ) {
                    CameraFacingIconTransparent()
                }
            }

            // Capture/Send button
            Button(
                onClick = {
                    if (capturedImage.value == null  && cameraPermissionGranted.value) {
                        // The animation flag is set only when a real capture is about to be
                        // attempted, not on send or on a permission request. Focus is then cleared
                        // on every tap, which also reports the caption field as unfocused through
                        // `onFocusChanged`.
                        isCaptureAnimating.value = true
                    }
                    focusManager.clearFocus()

                    if (capturedImage.value != null) {
                        // Send image
                        viewModel.handleSendAction(captionText.value)
                        // The send path passes the caption as it stands, which may be empty; the
                        // 30-character limit is already enforced by the field.
                        analyticsViewModel.logEvent("$screenName image Send")

                    } else if (cameraPermissionGranted.value) {
                        // Capture image
                        viewModel.capturePic(
                            onError = { error ->
                                println("Photo capture error: $error")
                                logError(
                                    analyticsViewModel,
                                    eventName = "image_capture_error",
                                    error = Exception("Failed to capture image"),
                                    additionalParams = mapOf("screen" to screenName, "action" to "capture_image")
                                )
                                analyticsViewModel.logEvent("$screenName image cap err")

                            },
                            onImageCaptured = { bitmap ->
                                analyticsViewModel.logEvent("$screenName image captured")
                            }
                        )
                    } else {
                        // Without camera permission, the capture button works as a second way to
                        // ask for it, next to the prompt inside the camera square.
                        analyticsViewModel.logEvent("$screenName cap btn reqCamPerm")
                        // As with the prompt button, the callback is empty, so the UI changes only
                        // through the `cameraPermissionGranted` state.
                        viewModel.requestCameraPermission{}

                    }
                },
                modifier = Modifier
                    .size(LocalAppDimens.current.logo80)
                    .graphicsLayer(
                        scaleX = captureScale.value,
                        scaleY = captureScale.value,
                        alpha = captureAlpha.value
                    )
                    .border(
                        width = LocalAppDimens.current.extraSmall,
                        color = Color.White.copy(alpha = captureAlpha.value),
                        shape = CircleShape
                    ),
                enabled = !isUploading.value && currentStage.value != ImagePickerStage.UPLOADING,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = Color.Transparent
                )
            ) {
                // The enclosing button is disabled while `isUploading` is true or the stage is
                // `UPLOADING`, so either flag alone blocks a second send. Its scale, alpha and
                // border alpha follow `captureScale` and `captureAlpha` through `graphicsLayer`.
                // The content gets the image `State`, so it can change when a photo appears.
                CaptureButtonContent(capturedImage)
            }

            // Right slot: reset while a photo exists, and the gallery launcher otherwise.
            if (capturedImage.value != null) {
                // Focus is cleared before `resetImage`, so the caption field reports losing focus
                // before the photo and field leave the screen. The button is disabled during an
                // upload, so the image cannot be discarded mid-send.
                IconButton(
                    onClick = {
                        focusManager.clearFocus()
                        viewModel.resetImage()
                        },
                    modifier = Modifier
                        .size(LocalAppDimens.current.camPrevBt)
                        .background(
                            SecondaryLightGray.copy(alpha = 0.6f),
                            shape = CircleShape
                        ),
                    enabled = capturedImage.value != null && !isUploading.value
                ) {
                    ResetIcon()
                }
            } else {
                // Only logs and calls `galleryManager.launch()`; any picked image comes back
                // through `galleryManager`, not through this composable.
                IconButton(
                    onClick = {
                        analyticsViewModel.logEvent("$screenName Gallery clicked")

                        galleryManager.launch()
                              },
                    modifier = Modifier
                        .size(LocalAppDimens.current.camPrevBt)
                        .background(
                            SecondaryLightGray.copy(alpha = 0.6f),
                            shape = CircleShape
                        )
                ) {
                    GalleryIcon()
                }
            }
        }
    }
}
