package org.elleria.peers.ui.common

import androidx.compose.material.ModalBottomSheetState

/**
 * Helper to hide bottom sheet then call skip
 */
private suspend fun hideBottomSheetThenSkip(
    bottomSheetState: ModalBottomSheetState,
    onSkipClick: () -> Unit
) {
    // hide() suspends until the sheet is hidden, so the skip callback runs only afterwards, and
    // never if hiding is cancelled.
    bottomSheetState.hide()
    onSkipClick()
}
