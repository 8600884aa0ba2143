package org.elleria.peers.service

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class CameraPermissionHandler(
    private val activity: ComponentActivity,
    private val onPermissionResult: (Boolean) -> Unit
) {
    
    /**
     * registerForActivityResult must run before the activity reaches STARTED, or it throws
     * IllegalStateException, so this handler must be built early.
     */
    private val requestPermissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        onPermissionResult(isGranted)
    }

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
