package org.elleria.peers.theme

/**
 * The Android actual always reports false.
 */
internal actual fun isPlatformIOS(): Boolean {
    return false
}
