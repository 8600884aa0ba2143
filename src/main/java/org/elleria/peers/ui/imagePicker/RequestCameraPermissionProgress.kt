/*
 * Lets a camera permission request refresh the view model's progress message.
 */
package org.elleria.peers.ui.imagePicker

internal suspend fun ImagePickerViewModel.requestCameraPermissionProgress() {
    // Update progress message
    updateProgressMessage()
}
