/*
 * Runs as a WorkManager coroutine job that updates large Glance widgets, either by reloading their
 * user and challenge data or by advancing one or all of them to the next challenge. doWork reads
 * the input flags and passes each chosen GlanceId to refreshWidgetData or cycleSpecificWidget.
 * Each of those writes a new LargeWidgetState through LargeWidgetStateDefinition, redraws the
 * widget and may return a follow-up closure. chainScheduler combines the closures from several
 * widgets, and they run once after every widget has been handled, unless the work was stopped.
 * downloadAndCacheImage stores the shown challenge image in the app cache directory, and the state
 * keeps its local path.
 */
package org.elleria.peers.widgets

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.FirebaseApp
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Keeps the Context passed by WorkManager, because the helper methods need it for Glance state,
 * the cache directory and scheduling.
 */
class LargeWidgetWorker(private val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        // The id only tags log lines. Two workers started in the same millisecond would share it.
        val workerId = "LargeWorker-${System.currentTimeMillis()}"
        Log.d("LargeWidgetWorker", "WORKER: [$workerId] Starting doWork()")
        
        // Returning success when already stopped means no widget state is touched for work that
        // WorkManager has cancelled.
        if (isStopped) {
            Log.d("LargeWidgetWorker", "WORKER: [$workerId] Already stopped, exiting")
            return Result.success()
        }

        // With no large widgets placed there is nothing to update. Returning success ends the
        // chain, because no follow-up is scheduled.
        val glanceManager = GlanceAppWidgetManager(context)
        
        // Get all large widget instances
        val largeInstances = glanceManager.getGlanceIds(LargeWidget::class.java)
        if (largeInstances.isEmpty()) {
            Log.d("LargeWidgetWorker", "WORKER: [$workerId] No large widgets found")
            return Result.success()
        }

        // Refresh is checked first, so when both flags are true the data is reloaded and no cycle
        // happens. When neither flag is set, nothing runs and the worker still returns success.
        val shouldCycle = inputData.getBoolean(KEY_CYCLE_WIDGET, false)
        val shouldRefresh = inputData.getBoolean(KEY_REFRESH_DATA, false)
        val targetWidgetId = inputData.getString(KEY_TARGET_WIDGET_ID)
        
        Log.d("LargeWidgetWorker", "WORKER: [$workerId] cycle=$shouldCycle, refresh=$shouldRefresh, target=$targetWidgetId")

        // Starts as null and gains one chained closure for each widget that returns a follow-up.
        // It stays null when every widget fails or returns nothing.
        var cycleNeeded: (() -> Unit)? = null

        try {
            if (shouldRefresh) {
                // Refresh data for ALL large widgets (instead of cycling)
                Log.d("LargeWidgetWorker", "WORKER: [$workerId] Refreshing ALL ${largeInstances.size} large widgets")
                for ((index, glanceId) in largeInstances.withIndex()) {
                    // A stop request ends the loop early. The widgets already handled keep their
                    // new state, and the check before scheduling skips their follow-ups.
                    if (isStopped) break
                    Log.d("LargeWidgetWorker", "WORKER: [$workerId] Refreshing large widget ${index + 1}/${largeInstances.size}: $glanceId")
                    val result = refreshWidgetData(glanceId, workerId)
                    // Each non-null scheduler is chained, so every widget that succeeds gets its
                    // follow-up after the loop.
                    if (result != null) cycleNeeded = chainScheduler(cycleNeeded, result)
                }
            } else if (shouldCycle && targetWidgetId != null) {
                // Cycle specific widget instance
                val targetGlanceId = largeInstances.find { it.toString() == targetWidgetId }
                if (targetGlanceId != null) {
                    Log.d("LargeWidgetWorker", "WORKER: [$workerId] Cycling SPECIFIC large widget: $targetGlanceId")
                    cycleNeeded = cycleSpecificWidget(targetGlanceId, workerId)
                } else {
                    Log.w("LargeWidgetWorker", "WORKER: [$workerId] Target large widget not found: $targetWidgetId")
                }
            } else if (shouldCycle && targetWidgetId == null) {
                // Fallback - cycle ALL widgets (legacy behavior)
                Log.w("LargeWidgetWorker", "WORKER: [$workerId] Legacy cycle mode - cycling ALL large widgets")
                for ((index, glanceId) in largeInstances.withIndex()) {
                    if (isStopped) break
                    Log.d("LargeWidgetWorker", "WORKER: [$workerId] Cycling large widget ${index + 1}/${largeInstances.size}: $glanceId")
                    val result = cycleSpecificWidget(glanceId, workerId)
                    if (result != null) cycleNeeded = chainScheduler(cycleNeeded, result)
                }
            }
            
        } catch (e: Exception) {
            Log.e("LargeWidgetWorker", "WORKER: [$workerId] Error in doWork: ${e.message}", e)
            return Result.failure()
        }

        Log.d("LargeWidgetWorker", "WORKER: [$workerId] Work completed successfully")
        
        // Schedule next cycle INSIDE the worker after successful completion
        if (cycleNeeded != null && !isStopped) {
            Log.d("LargeWidgetWorker", "WORKER: [$workerId] Scheduling next large widget cycle after successful completion")
            
            // Schedule before returning, while this worker is still running
            withContext(Dispatchers.IO) {
                try {
                    delay(100) // Small delay before scheduling
                    // This runs after a 100 ms delay, inside this worker's coroutine, just before
                    // doWork returns success.
                    cycleNeeded?.invoke()
                    Log.d("LargeWidgetWorker", "WORKER: [$workerId] Next large widget cycle scheduled successfully")
                } catch (e: Exception) {
                    Log.e("LargeWidgetWorker", "WORKER: [$workerId] Error scheduling next large widget cycle: ${e.message}", e)
                }
            }
        }
        
        return Result.success()
    }

    /**
     * Cycles content for a single large widget instance and returns a cycle function
     */
    private suspend fun cycleSpecificWidget(glanceId: GlanceId, workerId: String): (() -> Unit)? {
        Log.d("LargeWidgetWorker", "WORKER: [$workerId] Cycling specific large widget: $glanceId")
        
        return try {
            // Read the current state without changing it
            val currentState = updateAppWidgetState(
                context,
                LargeWidgetStateDefinition,
                glanceId
            ) { it }

            // The when covers Success, Loading and Error. The two non-Success states return at
            // once with a refresh closure, so only a Success state reaches the code below.
            val successState = when (currentState) {
                is LargeWidgetState.Success -> currentState

                is LargeWidgetState.Loading, is LargeWidgetState.Error -> {
                    Log.d("LargeWidgetWorker", "WORKER: [$workerId] Large widget $glanceId in ${currentState::class.simpleName} state, needs refresh")
                    // Schedule refresh after current work
                    return { LargeWidgetUpdater.scheduleRefresh(context) }
                }
            }

            val users = successState.users

            // Validate state before cycling
            if (users.isEmpty()) {
                Log.d("LargeWidgetWorker", "WORKER: [$workerId] No users in large widget $glanceId, needs refresh")
                return { LargeWidgetUpdater.scheduleRefresh(context) }
            }

            // Calculate next position
            var nextUserIndex = successState.currentUserIndex
            // For example, with challenge counts [2, 0, 1] at user 0, challenge 1, the next index
            // is 2. That is not below 2, so the position wraps to user 1, challenge 0. The loop
            // below skips empty user 1 and lands on user 2, challenge 0.
            var nextChallengeIndex = successState.currentChallengeIndex + 1

            // Move to next user if current user is exhausted
            if (nextChallengeIndex >= users[nextUserIndex].challenges.size) {
                nextChallengeIndex = 0
                nextUserIndex = (nextUserIndex + 1) % users.size
            }

            // Find next user with challenges
            var attempts = 0
            // Visits at most users.size users. If every user has no challenges, attempts reaches
            // users.size and the check below returns a refresh closure rather than looping
            // forever.
            while (users[nextUserIndex].challenges.isEmpty() && attempts < users.size) {
                nextUserIndex = (nextUserIndex + 1) % users.size
                attempts++
            }

            // Validate we found a valid user
            if (attempts >= users.size) {
                Log.d("LargeWidgetWorker", "WORKER: [$workerId] No challenges in large widget $glanceId")
                return { LargeWidgetUpdater.scheduleRefresh(context) }
            }

            Log.d("LargeWidgetWorker", "WORKER: [$workerId] Large widget $glanceId moving to user=$nextUserIndex, challenge=$nextChallengeIndex")

            // Download image for new challenge
            val newChallenge = users[nextUserIndex].challenges[nextChallengeIndex]
            // A failed download returns an empty string, and that empty string is stored as
            // currentImageUrl.
            val localImagePath = downloadAndCacheImage(newChallenge.challengePicUrl)

            // Update state
            updateAppWidgetState(context, LargeWidgetStateDefinition, glanceId) { _ ->
                LargeWidgetState.Success(
                    users = users,
                    currentUserIndex = nextUserIndex,
                    currentChallengeIndex = nextChallengeIndex,
                    showImage = true,
                    currentImageUrl = localImagePath
                )
            }
            
            // Update widget UI
            LargeWidget().update(context, glanceId)
            Log.d("LargeWidgetWorker", "WORKER: [$workerId] Completed cycle for large widget $glanceId")
            
            // Return a function that will schedule this widget's next cycle
            return { 
                // Schedule the next cycle for this specific widget
                LargeWidgetUpdater.scheduleCycleForWidget(context, glanceId)
            }
        } catch (e: Exception) {
            // On any error this widget shows an Error state. Returning null means doWork schedules
            // no follow-up for it.
            Log.e("LargeWidgetWorker", "WORKER: [$workerId] Error cycling large widget $glanceId: ${e.message}", e)
            // Set error state for this widget
            updateAppWidgetState(context, LargeWidgetStateDefinition, glanceId) { _ ->
                LargeWidgetState.Error("Something went wrong!")
            }
            LargeWidget().update(context, glanceId)
            return null
        }
    }

    /**
     * Refreshes data for a single large widget instance
     */
    private suspend fun refreshWidgetData(glanceId: GlanceId, workerId: String): (() -> Unit)? {
        return try {
            Log.d("LargeWidgetWorker", "WORKER: [$workerId] Refreshing large widget $glanceId")
            
            // Fetch fresh data
            val users = fetchUsersAndChallenges()
            Log.d("LargeWidgetWorker", "WORKER: [$workerId] Fetched ${users.size} users for large widget $glanceId")
            
            if (users.isEmpty()) {
                // An empty result is stored as an empty Success, not as an Error. Returning null
                // leaves this widget with no scheduled cycle.
                updateAppWidgetState(context, LargeWidgetStateDefinition, glanceId) { _ ->
                    LargeWidgetState.Success(
                        users = emptyList(),
                        currentUserIndex = 0,
                        currentChallengeIndex = 0,
                        showImage = true,
                        currentImageUrl = null
                    )
                }
                LargeWidget().update(context, glanceId)
                return null
            } else {
                // indexOfFirst gives -1 when no user has challenges, and coerceAtLeast turns that
                // into 0. For example, counts [0, 3] give index 1, while [0, 0] give 0.
                val firstUserIndex = users.indexOfFirst { it.challenges.isNotEmpty() }.coerceAtLeast(0)
                val firstUser = users[firstUserIndex]
                // If no user has challenges, this indexing throws and the catch below
                // stores an Error state.
                val firstChallenge = firstUser.challenges[0]
                val localImagePath = downloadAndCacheImage(firstChallenge.challengePicUrl)

                updateAppWidgetState(context, LargeWidgetStateDefinition, glanceId) { _ ->
                    LargeWidgetState.Success(
                        users = users,
                        currentUserIndex = firstUserIndex,
                        currentChallengeIndex = 0,
                        showImage = true,
                        currentImageUrl = localImagePath
                    )
                }
            }

            // Update widget UI
            LargeWidget().update(context, glanceId)
            Log.d("LargeWidgetWorker", "WORKER: [$workerId] Refresh completed for large widget $glanceId")
            
            // Return a function that will schedule this widget's next cycle
            return { 
                // Schedule the cycle for this specific widget after data refresh
                LargeWidgetUpdater.scheduleCycleForWidget(context, glanceId)
            }
        } catch (e: Exception) {
            Log.e("LargeWidgetWorker", "WORKER: [$workerId] Error refreshing large widget $glanceId: ${e.message}", e)
            // The exception message goes into the Error state, so the widget can display it.
            updateAppWidgetState(context, LargeWidgetStateDefinition, glanceId) { _ ->
                LargeWidgetState.Error("Failed to load data: ${e.message}")
            }
            LargeWidget().update(context, glanceId)
            return null
        }
    }



    /**
     * Returns the absolute path of a cached local copy of the image, or an empty string on any
     * failure. It never throws to the caller, and it runs on the IO dispatcher because it does
     * blocking file and network work.
     */
    private suspend fun downloadAndCacheImage(imageUrl: String): String {
        return withContext(Dispatchers.IO) {
            try {
                if (imageUrl.isEmpty()) {
                    throw Exception("Image URL is empty")
                }

                Log.d("LargeWidgetWorker", "DEBUG: Attempting to download image for large widget from: $imageUrl")

                // The cache key is the URL's hashCode, so the same URL always reuses one file. A
                // negative hash yields a name with a minus sign.
                val filename = "large_widget_${imageUrl.hashCode()}.jpg"
                val file = File(context.cacheDir, filename)

                // Create cache dir if needed
                if (!context.cacheDir.exists()) {
                    context.cacheDir.mkdirs()
                }

                // Only download if file doesn't exist
                if (!file.exists() || file.length() <= 0) {
                    // Values without a protocol are treated as Firebase Storage image paths
                    val fixedUrl = if (!imageUrl.startsWith("http")) {
                        Log.d("LargeWidgetWorker", "DEBUG: URL doesn't have protocol for large widget, assuming Firebase Storage path")
                        "https://firebasestorage.googleapis.com/v0/b/${FirebaseApp.getInstance().options.storageBucket}/o/images%2F$imageUrl?alt=media"
                    } else {
                        imageUrl
                    }

                    Log.d("LargeWidgetWorker", "DEBUG: Using full URL for large widget: $fixedUrl")

                    val url = URL(fixedUrl)
                    val connection = url.openConnection()
                    // Sets a 10 s connect timeout and a 15 s read timeout. When either expires,
                    // the exception is caught below and the caller gets an empty string.
                    connection.connectTimeout = 10000
                    connection.readTimeout = 15000
                    connection.addRequestProperty("User-Agent", "Mozilla/5.0") // Add user agent
                    
                    // The image is written to a .tmp file and then renamed, so the final name only
                    // ever appears after a complete copy. An interrupted copy cannot leave a
                    // partial file that the check above would reuse.
                    val tempFile = File(context.cacheDir, "$filename.tmp")
                    try {
                        connection.getInputStream().use { inputStream ->
                            FileOutputStream(tempFile).use { outputStream ->
                                inputStream.copyTo(outputStream)
                                outputStream.flush()
                            }
                        }
                        if (!tempFile.renameTo(file)) {
                            throw Exception("Could not store image for large widget")
                        }
                    } finally {
                        // After a successful rename the temporary file no longer exists and the
                        // delete does nothing. After a failure it removes the partial download.
                        tempFile.delete()
                    }

                    if (!file.exists() || file.length() <= 0) {
                        throw Exception("File not created after download for large widget")
                    }

                    Log.d("LargeWidgetWorker", "DEBUG: Image downloaded for large widget: ${file.absolutePath}")
                } else {
                    Log.d("LargeWidgetWorker", "DEBUG: Using cached image for large widget: ${file.absolutePath}")
                }

                file.absolutePath
            } catch (e: Exception) {
                Log.e("LargeWidgetWorker", "DEBUG: Error downloading image for large widget: ${e.message}", e)
                // Return empty string - we'll use default image in UI
                ""
            }
        }
    }

    companion object {
        const val CYCLE_DELAY = 5000L // 5 second delay
        /**
         * These are the input Data keys that doWork reads. The target id must be the GlanceId
         * string form.
         */
        const val KEY_CYCLE_WIDGET = "cycle_large_widget"
        const val KEY_REFRESH_DATA = "refresh_large_data"
        const val KEY_TARGET_WIDGET_ID = "target_large_widget_id"

        /**
         * Enqueues a refresh of all large widgets. The REPLACE policy on the fixed unique name
         * means a newer request replaces any pending or running one with that name, so only one
         * refresh-all is kept.
         */
        fun scheduleRefresh(context: Context) {
            Log.d("LargeWidgetWorker", "SCHEDULING: Large widget refresh")
            val data = Data.Builder()
                .putBoolean(KEY_REFRESH_DATA, true)
                .build()
            val request = OneTimeWorkRequest.Builder(LargeWidgetWorker::class.java)
                .setInputData(data)
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                "large_widget_refresh_all",
                ExistingWorkPolicy.REPLACE,
                request
            )
        }

    }
}

/** Runs [previous], if any, then [next]: the follow-ups of several widgets as one. */
internal fun chainScheduler(previous: (() -> Unit)?, next: () -> Unit): () -> Unit =
    { previous?.invoke(); next() }
