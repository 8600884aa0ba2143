/*
 * Wraps a supplied callback so launch() simply invokes it.
 */
package org.elleria.peers.service

class GalleryManager(private val onLaunch: () -> Unit) {
    fun launch() = onLaunch()
}
