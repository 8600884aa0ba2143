package org.elleria.peers.service

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import java.util.UUID

class CameraPermissionHandler(
    private val activity: ComponentActivity,
    private val onPermissionResult: (Boolean) -> Unit
) {
    
    /**
     * Registered on the activity's registry without its lifecycle, so the handler can be built
     * while the activity is already started; release() unregisters it.
     */
    private val requestPermissionLauncher = activity.activityResultRegistry.register(
        "camera_permission_${UUID.randomUUID()}",
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        onPermissionResult(isGranted)
    }

    fun release() = requestPermissionLauncher.unregister()

    /**
     * The outcome arrives later through onPermissionResult, not from this call.
     */
    fun requestCameraPermission() {
        requestPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    companion object {
        /**
         * This only reads the current state and never shows a prompt.
         */
        fun hasCameraPermission(context: android.content.Context): Boolean {
            return context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        }
    }
}
