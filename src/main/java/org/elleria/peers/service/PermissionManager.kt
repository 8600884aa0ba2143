package org.elleria.peers.service

/**
 * Last known permission results, written by MainActivity's checks and launchers.
 */
object PermissionManager {
    var notificationPermissionGranted: Boolean = false
    var cameraPermissionGranted: Boolean = false
}
