/*
 * Permission operations to request a permission, check whether it is granted, and launch settings;
 * all are @Composable, so they run only during composition.
 */
package org.elleria.peers.models

import androidx.compose.runtime.Composable

interface PermissionHandler {
    @Composable
    fun askPermission(permissionType: PermissionType)

    @Composable
    fun isPermissionGranted(permissionType: PermissionType): Boolean

    @Composable
    fun launchSettings()
}
