/*
 * Single-method listener that reports a PermissionStatus for a given PermissionType.
 */
package org.elleria.peers.models

interface PermissionCallback {
    fun onPermissionStatus(permissionType: PermissionType, status: PermissionStatus)
}
