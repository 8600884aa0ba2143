/*
 * Creates an empty PNG file in the app cache and returns a content URI for it from the app's
 * FileProvider.
 */
package org.elleria.peers.service

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.datetime.Clock

object ComposeFileProvider {
    fun getImageUri(context: Context): Uri {
        val tempFile = File.createTempFile(
            "picture_${Clock.System.now().toEpochMilliseconds()}",
            ".png",
            context.cacheDir
        )
        tempFile.createNewFile()
        // FileProvider throws if no provider declares this authority, the package name plus
        // ".fileprovider".
        val authority = "${context.applicationContext.packageName}.fileprovider"
        return FileProvider.getUriForFile(context, authority, tempFile)
    }
}
