/*
 * Places the whole camera page inside FriendSelectionBottomSheet so the friend picker can slide
 * over it. The many State parameters are passed on unread to the header and to ImagePickerContent,
 * so the reads, and the recomposition they cause, happen in those children. The only work done
 * here is in the sheet callbacks: Back hides the sheet in the given coroutineScope, and Send
 * copies the picked friend ids into the view model and starts the upload with the current caption.
 */
package org.elleria.peers.ui.imagePicker

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.elleria.peers.models.Connection
import org.elleria.peers.service.GalleryManager
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.common.FriendSelectionBottomSheet

/**
 * The camera page under the friend picker: the header row and the capture content, with the
 * loading overlay on top while an invite code is being made. Send in the picker hands the chosen
 * friends and the caption to the upload.
 */
@Composable
internal fun SocialSharingContent(
    friendSelectionSheetState: ModalBottomSheetState,
    selectedConnections: MutableList<String>,
    coroutineScope: CoroutineScope,
    viewModel: ImagePickerViewModel,
    analyticsViewModel: AnalyticsViewModel,
    userConnections: List<Connection>,
    isFriendSelectionLoading: Boolean,
    screenName: String,
    caption: MutableState<String>,
    progressMessage: State<String?>,
    capturedImage: State<ImageBitmap?>,
    isUploading: State<Boolean>,
    uploadSuccess: State<Boolean>,
    uploadError: State<String?>,
    uploadProgress: State<Float>,
    captionFocusRequester: FocusRequester,
    cameraPermissionGranted: State<Boolean>,
    cameraFacing: State<Int>,
    flashMode: State<Int>,
    focusManager: FocusManager,
    galleryManager: GalleryManager,
    captureScale: State<Float>,
    captureAlpha: State<Float>,
    currentStage: State<ImagePickerStage>,
    isCaptureAnimating: MutableState<Boolean>,
    isGeneratingInviteCode: Boolean,
) {
    // toList() hands the view model a copy, so later edits to selectedConnections do not change
    // the ids already sent. The ids are stored before uploadImage runs, and caption.value is read
    // at tap time, so the upload gets the current text. Back runs hideFriendSheet inside
    // coroutineScope.launch rather than directly in the click handler.
    FriendSelectionBottomSheet(
        bottomSheetState = friendSelectionSheetState,
        connections = userConnections,
        selectedConnectionIds = selectedConnections,
        onBackClick = {
            coroutineScope.launch { hideFriendSheet(friendSelectionSheetState, viewModel) }
        },
        onSendClick = {
            viewModel.updateSelectedConnections(selectedConnections.toList())
            viewModel.uploadImage(caption.value)
        },
        isLoading = isFriendSelectionLoading,
        analyticsViewModel = analyticsViewModel
    ) {
        // The Box layers the overlay on top of the column instead of placing it below.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                ImagePickerHeaderRow(
                    analyticsViewModel = analyticsViewModel,
                    viewModel = viewModel,
                    progressMessage = progressMessage,
                    screenName = screenName
                )
                // caption is handed down as the same MutableState, so the text typed in the
                // content is what Send reads.
                ImagePickerContent(
                    analyticsViewModel = analyticsViewModel,
                    screenName = screenName,
                    viewModel = viewModel,
                    capturedImage = capturedImage,
                    isUploading = isUploading,
                    uploadSuccess = uploadSuccess,
                    uploadError = uploadError,
                    uploadProgress = uploadProgress,
                    captionFocusRequester = captionFocusRequester,
                    captionText = caption,
                    cameraPermissionGranted = cameraPermissionGranted,
                    cameraFacing = cameraFacing,
                    flashMode = flashMode,
                    focusManager = focusManager,
                    galleryManager = galleryManager,
                    captureScale = captureScale,
                    captureAlpha = captureAlpha,
                    currentStage = currentStage,
                    isCaptureAnimating = isCaptureAnimating
                )
            }
            // Drawn last in the Box, so it covers the header and the content. It takes a plain
            // Boolean, so this whole function recomposes when that flag changes.
            LoadingOverlay(isLoading = isGeneratingInviteCode)
        }
    }
}
