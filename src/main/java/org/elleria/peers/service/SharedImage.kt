package org.elleria.peers.service

import android.graphics.Bitmap

/**
 * An image from the camera or the gallery; null when it could not be decoded.
 */
class SharedImage(val bitmap: Bitmap?)
