/*
 * The permission kinds that PermissionHandler acts on and PermissionCallback reports.
 */
package org.elleria.peers.models

enum class PermissionType {
    CAMERA, GALLERY, NOTIFICATION
}
