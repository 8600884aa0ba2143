/*
 * Uploads image bytes to Firebase Storage at a caller-given path and then records a post for them
 * in the Firestore "posts" collection, returning the file's download URL. uploadImage runs the
 * steps in order: signed-in user id, username from "Users", upload, download URL, then savePost.
 * Each step awaits the previous one. If savePost fails, the uploaded file stays in Storage and the
 * result is still a failure.
 */
package org.elleria.peers.firebase

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await
import kotlinx.datetime.Clock
import org.elleria.peers.deeplink.DeepLinkManager
import org.elleria.peers.models.Post
import java.io.File

/**
 * Firebase implementation of FirebaseStorageService
 * Uploads images to Firebase Storage and saves post metadata to Firestore
 */
class FirebaseStorageServiceImpl : FirebaseStorageService {
    
    private val auth = FirebaseAuth.getInstance()
    private val storage = FirebaseStorage.getInstance()
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * Top-level collection where savePost adds one auto-id document per successful upload.
     */
    private val postsCollection: CollectionReference = firestore.collection("posts")
    
    override suspend fun uploadImage(
        imageBytes: ByteArray,
        path: String,
        caption: String
    ): Result<String> {
        return try {
            Log.d("FirebaseStorage", "Starting image upload, size: ${imageBytes.size} bytes, caption: '$caption'")
            
            // Get current user id
            val currentUserId = auth.currentUser?.uid ?: throw IllegalStateException("User must be logged in to upload images")
            
            // Get user data from Firestore
            val userDoc = firestore.collection("Users").document(currentUserId).get().await()
            // A missing document or missing "userName" field falls back to "User".
            val username = userDoc.getString("userName") ?: "User"
            
            // Path is resolved from the bucket root; the same path later yields the stored file
            // name.
            val storageRef = storage.reference.child(path)
            
            // Upload the image
            storageRef.putBytes(imageBytes).await()
            
            // Requested only after putBytes completes, so the object exists when the URL is
            // resolved.
            val downloadUrl = storageRef.getDownloadUrl().await()
            Log.d("FirebaseStorage", "Upload successful: $downloadUrl")
            
            // Extract filename from path
            val fileName = File(path).name
            
            // Save post metadata to Firestore
            savePost(currentUserId, username, fileName, path, caption)
            
            // Success carries the Storage download URL, not the Firestore post id that savePost
            // returns.
            Result.success(downloadUrl.toString())
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of turning into a failure
            // Result.
            throw e
        } catch (e: Exception) {
            Log.e("FirebaseStorage", "Upload error: ${e.message}")
            Log.e("FirebaseStorage", "Stacktrace: ${e.stackTraceToString()}")
            // Only the message is kept; the original exception is not attached as a cause, so its
            // stack trace survives only in the log.
            Result.failure(Exception("Upload failed: ${e.message}"))
        } catch (e: Throwable) {
            // Non-Exception throwables such as Errors are returned unwrapped and unlogged.
            Result.failure(e)
        }
    }
    
    override suspend fun uploadImageFromUri(
        uri: String,
        path: String
    ): Result<String> = Result.failure(NotImplementedError("uploadImageFromUri is not implemented"))
    
    override suspend fun getImageDownloadUrl(path: String): Result<String> {
        return try {
            val storageRef = storage.reference.child(path)
            // Fails if no object exists at the path.
            val downloadUrl = storageRef.downloadUrl.await()
            Result.success(downloadUrl.toString())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
    
    override suspend fun deleteImage(path: String): Result<Boolean> = Result.failure(NotImplementedError("deleteImage is not implemented"))
    
    override suspend fun generateThumbnail(
        imageBytes: ByteArray,
        path: String
    ): Result<String> = Result.failure(NotImplementedError("generateThumbnail is not implemented"))
    
    /**
     * Save post metadata to Firestore
     */
    private suspend fun savePost(
        ownerId: String,
        ownerUsername: String,
        fileName: String,
        path: String,
        caption: String
    ): String {
        // storageUrl gets only the last path segment, e.g. "posts/u1/a.jpg" gives "a.jpg". The two
        // timestamps come from separate clock reads and can differ slightly.
        val post = Post(
            ownerId = ownerId,
            ownerUsername = ownerUsername,
            createdAt = Clock.System.now().toEpochMilliseconds(),
            updatedAt = Clock.System.now().toEpochMilliseconds(),
            storageUrl = fileName,
            caption = caption
        )
        
        // Firestore assigns the document id, which becomes the post id.
        val documentRef = postsCollection.add(post).await()
        val postId = documentRef.id
        Log.d("FirebaseStorage", "Post saved with ID: $postId, caption: '$caption'")
        
        // Log deep link for testing
        val deepLink = DeepLinkManager.generateDeepLink(postId)
        // A null link only skips the logging; the post is already saved and its id is still
        // returned.
        if (deepLink != null) {
            Log.d("DeepLink", "Deep link for testing: $deepLink")
            Log.d("DeepLink", "ADB command: adb shell am start -n com.yoda.peers/org.elleria.peers.MainActivity -a android.intent.action.VIEW -d \"$deepLink\"")
            println("Deep link for testing: $deepLink")
            println("ADB command: adb shell am start -n com.yoda.peers/org.elleria.peers.MainActivity -a android.intent.action.VIEW -d \"$deepLink\"")
        }
        
        return postId
    }
}
