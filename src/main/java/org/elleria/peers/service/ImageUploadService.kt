/*
 * Compresses a Compose image to JPEG, uploads it to Firebase Storage under images/ with a name
 * built from the user id and the current epoch milliseconds, and returns the download URL as a
 * Result. Progress is reported in two fixed steps, not from transferred bytes.
 */
package org.elleria.peers.service

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.FirebaseAuth
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.storage.Data
import dev.gitlive.firebase.storage.storage
import java.io.ByteArrayOutputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.datetime.Clock

class ImageUploadService {
    
    /**
     * This returns the download URL. runCatching turns any failure other than cancellation into a
     * failed Result with the message "Upload failed: ...".
     */
    suspend fun uploadImage(
        imageBitmap: ImageBitmap,
        onProgress: (Float) -> Unit
    ): Result<String> = runCatching {
        // Runs before the try, so a compression failure skips the "Upload failed" wrapping but is
        // still caught by runCatching.
        val byteArray = convertImageBitmapToByteArray(imageBitmap)
        Log.d("ImageUpload", "Image converted, size: ${byteArray.size} bytes")
        
        try {
            val auth: FirebaseAuth = Firebase.auth
            val user = auth.currentUser
            // With no signed-in user the name uses "anonymous", e.g. time 12345 gives
            // images/anonymous-12345.jpg.
            val userId = user?.uid ?: "anonymous"
            val timestamp = Clock.System.now().toEpochMilliseconds()
            
            val storage = Firebase.storage
            Log.d("ImageUpload", "Storage initialized")
            
            val basePath = "images"
            val fileName = "$userId-$timestamp.jpg"
            val fullPath = "$basePath/$fileName"
            
            Log.d("ImageUpload", "Uploading to: $fullPath")
            
            val ref = storage.reference(fullPath)
            
            // Fixed values: 0.2 before putData and 1.0 once it returns, with nothing in between.
            onProgress(0.2f)
            
            // Upload with Firebase's binary data
            ref.putData(Data(byteArray))
            
            onProgress(1.0f)
            
            // Requested only after putData completes, so the object already exists.
            val downloadUrl = ref.getDownloadUrl()
            Log.d("ImageUpload", "Upload successful: $downloadUrl")
            downloadUrl
            
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into an upload failure.
            throw e
        } catch (e: Exception) {
            Log.e("ImageUpload", "Upload error: ${e.message}")
            Log.e("ImageUpload", "Stacktrace: ${e.stackTraceToString()}")
            // The new exception keeps only the message, not the cause; the stack trace is logged
            // just above.
            throw Exception("Upload failed: ${e.message}")
        }
    }.onFailure { if (it is CancellationException) throw it }
    
    private fun convertImageBitmapToByteArray(imageBitmap: ImageBitmap): ByteArray {
        val androidBitmap: Bitmap = imageBitmap.asAndroidBitmap()
        val outputStream = ByteArrayOutputStream()
        // Quality 90 JPEG, matching the .jpg name; any alpha channel is lost in this format.
        androidBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
        return outputStream.toByteArray()
    }
}
