/*
 * Sends shared-post notifications to the given users only when connections are selected in the
 * view model, logging the outcome to standard output and catching any Exception instead of passing
 * it on.
 */
package org.elleria.peers.ui.imagePicker

import org.elleria.peers.models.Post

internal suspend fun ImagePickerViewModel.sendPostSharedNotifications(latestPost: Post, sharedUserIds: List<String>) {
    try {
        // Only send notifications if the user has explicitly selected connections
        if (_selectedConnectionIds.value.isEmpty()) return

        val result = notificationService.sendPostSharedNotification(latestPost, sharedUserIds)
        if (result.isSuccess) {
            println("Notification Sent")
        }
        // A failed Result is logged with its message, not thrown.
        result.onFailure {
             println("Failed to send notifications: ${it.message}")
        }
    } catch (e: Exception) {
        println("Error sending notifications: ${e.message}")
    }
}
