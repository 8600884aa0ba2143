/*
 * Lets the camera permission check refresh the view model's progress message.
 */
package org.elleria.peers.ui.imagePicker

internal suspend fun ImagePickerViewModel.checkCameraPermissionProgress() {
    // Update progress message
    updateProgressMessage()
}
