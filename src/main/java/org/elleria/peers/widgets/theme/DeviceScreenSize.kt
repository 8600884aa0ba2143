/*
 * Enum ordinals follow declaration order, so compareTo ranks SMALL below MEDIUM below LARGE.
 */
package org.elleria.peers.widgets.theme

enum class DeviceScreenSize {
    SMALL,
    MEDIUM,
    LARGE,
}
