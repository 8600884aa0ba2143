package org.elleria.peers.service

import android.view.Window

/**
 * Android implementation of PlatformWindow
 * Wraps the Android Window object
 */
class PlatformWindow(
    val window: Window
)
