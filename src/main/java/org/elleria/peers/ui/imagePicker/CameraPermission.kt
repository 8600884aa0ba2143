package org.elleria.peers.ui.imagePicker

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.core.content.ContextCompat
import org.elleria.peers.ActivityProvider
import org.elleria.peers.service.PermissionManager

private var cameraPermissionLauncher: ActivityResultLauncher<String>? = null
private var pendingCameraPermissionResult: ((Boolean) -> Unit)? = null

/**
 * Registers the permission launcher that requestCameraPermission starts while the camera page is
 * shown. The answer is kept in PermissionManager and handed to the waiting caller.
 */
@Composable
fun CameraPermissionInitializer() {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        PermissionManager.cameraPermissionGranted = granted
        pendingCameraPermissionResult?.invoke(granted)
        pendingCameraPermissionResult = null
    }
    DisposableEffect(launcher) {
        cameraPermissionLauncher = launcher
        onDispose {
            if (cameraPermissionLauncher === launcher) cameraPermissionLauncher = null
        }
    }
}

/**
 * Reads the current camera permission of the running activity, without asking the user.
 */
fun checkCameraPermission(onResult: (Boolean) -> Unit) {
    val granted = ActivityProvider.activity?.let {
        ContextCompat.checkSelfPermission(it, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    } ?: PermissionManager.cameraPermissionGranted
    PermissionManager.cameraPermissionGranted = granted
    onResult(granted)
}

/**
 * Asks the user for the camera; onResult gets the answer once the system dialog returns.
 */
fun requestCameraPermission(onResult: (Boolean) -> Unit) {
    pendingCameraPermissionResult = onResult
    cameraPermissionLauncher?.launch(Manifest.permission.CAMERA)
}
