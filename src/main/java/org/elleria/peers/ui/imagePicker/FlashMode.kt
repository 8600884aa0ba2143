package org.elleria.peers.ui.imagePicker

/**
 * Flash setting for a capture; the view model holds it as an ordinal and cycles OFF, ON, AUTO.
 */
enum class FlashMode { OFF, ON, AUTO }
