/*
 * Returns a new AndroidPlatform on every call and caches no instance.
 */
package org.elleria.peers

fun getPlatform(): Platform {
    return org.elleria.peers.AndroidPlatform()
}
