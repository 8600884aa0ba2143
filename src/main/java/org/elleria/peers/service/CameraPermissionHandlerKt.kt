/*
 * Creates a CameraPermissionHandler once per activity inside a composition, and unregisters its
 * launcher when the composition leaves or the handler instance changes.
 */
@file:JvmName("CameraPermissionHandlerKt")

package org.elleria.peers.service

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberCameraPermissionHandler(
    onPermissionResult: (Boolean) -> Unit
): CameraPermissionHandler {
    val context = LocalContext.current
    // Throws ClassCastException if the composition's context is not a ComponentActivity.
    val activity = context as ComponentActivity
    
    val permissionHandler = remember(activity) {
        // The callback is captured only on first creation; later lambdas are ignored.
        CameraPermissionHandler(activity, onPermissionResult)
    }
    
    DisposableEffect(permissionHandler) {
        onDispose {
            permissionHandler.release()
        }
    }
    
    return permissionHandler
}
