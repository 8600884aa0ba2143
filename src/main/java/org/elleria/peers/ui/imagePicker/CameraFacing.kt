package org.elleria.peers.ui.imagePicker

/**
 * Which camera the preview uses; the view model holds it as an ordinal.
 */
enum class CameraFacing { BACK, FRONT }
