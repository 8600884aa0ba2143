/*
 * Suspends while the bottom sheet animates closed, and only then updates the view model's sheet
 * state.
 */
package org.elleria.peers.ui.imagePicker

import androidx.compose.material.ModalBottomSheetState

suspend fun hideFriendSheet(
    friendSelectionBottomSheetState: ModalBottomSheetState,
    viewModel: ImagePickerViewModel,
) {
    friendSelectionBottomSheetState.hide()
    viewModel.hideFriendSelectionSheet()
}
