/*
 * Hides the bottom sheet and, only after that suspending call returns, runs the skip callback.
 */
package org.elleria.peers.ui.common

import androidx.compose.material.ModalBottomSheetState

suspend fun skipSocialMediaSharing(
    bottomSheetState: ModalBottomSheetState,
    onSkipClick: () -> Unit
) {
    bottomSheetState.hide()
    onSkipClick()
}
