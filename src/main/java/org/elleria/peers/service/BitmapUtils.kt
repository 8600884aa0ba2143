package org.elleria.peers.service

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

object BitmapUtils {
    /**
     * Decodes the image behind the uri; null when it can't be opened or decoded.
     */
    fun getBitmapFromUri(uri: Uri, contentResolver: ContentResolver): Bitmap? {
        return try {
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            println("Error decoding bitmap: ${e.message}")
            null
        }
    }
}
