/*
 * Two helpers: one turns an epoch-millisecond timestamp into an English relative-time phrase
 * against the system clock, the other resolves a stored image path to a download URL through
 * Firebase Storage, falling back to a built public URL.
 */
package org.elleria.peers.utils

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.app
import dev.gitlive.firebase.storage.storage
import kotlinx.datetime.Clock
import kotlin.coroutines.cancellation.CancellationException

fun formatRelativeTime(timestamp: Long): String {
    val nowMs = Clock.System.now().toEpochMilliseconds()
    // A future timestamp gives a negative difference, which takes the first branch and reads "just
    // now".
    val diffMs = nowMs - timestamp
    val diffSec = diffMs / 1000
    // Months are fixed 30-day blocks and years 365-day blocks; e.g. 90000 seconds is at least
    // 86400 but under 604800, so 90000/86400 = 1 gives "1 day ago".
    return when {
        diffSec < 60 -> "just now"
        diffSec < 3600 -> "${diffSec / 60} minute${if (diffSec / 60 == 1L) "" else "s"} ago"
        diffSec < 86400 -> "${diffSec / 3600} hour${if (diffSec / 3600 == 1L) "" else "s"} ago"
        diffSec < 604800 -> "${diffSec / 86400} day${if (diffSec / 86400 == 1L) "" else "s"} ago"
        diffSec < 2592000 -> "${diffSec / 604800} week${if (diffSec / 604800 == 1L) "" else "s"} ago"
        diffSec < 31536000 -> "${diffSec / 2592000} month${if (diffSec / 2592000 == 1L) "" else "s"} ago"
        else -> "${diffSec / 31536000} year${if (diffSec / 31536000 == 1L) "" else "s"} ago"
    }
}

suspend fun getAuthenticatedImageUrl(storageUrl: String): String {
    // If it's already a download URL, return as is
    if (storageUrl.startsWith("http")) {
        return storageUrl
    }
    
    return try {
        // Use Firebase Storage SDK to get authenticated download URL
        val storage = Firebase.storage
        val storageRef = storage.reference("images/$storageUrl")
        storageRef.getDownloadUrl()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the general fallback below does not swallow coroutine
        // cancellation.
        throw e
    } catch (e: Exception) {
        // Fallback: construct the public URL manually
        val bucketName = Firebase.app.options.storageBucket ?: throw e
        "https://firebasestorage.googleapis.com/v0/b/$bucketName/o/images%2F$storageUrl?alt=media"
    }
}
