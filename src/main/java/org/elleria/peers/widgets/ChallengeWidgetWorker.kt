/*
 * Refreshes and rotates the images shown by every placed ChallengeWidget, in one of three modes
 * chosen by input data: refresh all widgets from fetched users and challenges, advance one target
 * widget to its next challenge, or advance every widget. Each per-widget step reads and writes
 * that widget's Glance state through ChallengeWidgetStateDefinition, caches the chosen picture in
 * the cache directory and redraws the widget. Instead of scheduling follow-up work at once, each
 * step returns a scheduling action. doWork combines these actions with chainScheduler and runs
 * them only after the whole pass finishes without an escaping exception while the worker is not
 * stopped. Images are fetched by direct connection with a Coil fallback, then exposed as
 * FileProvider content URIs with read grants for the app, the home launcher and system UI.
 */
package org.elleria.peers.widgets

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import coil3.BitmapImage
import coil3.ImageLoader
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * WorkManager worker that refreshes widget data and cycles widgets to their next image.
 * Each widget's state is updated separately.
 */
class ChallengeWidgetWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * Input-data keys that select the mode. KEY_TARGET_WIDGET_ID is matched against
     * GlanceId.toString(), so the sender must pass that same string form.
     */
    companion object {
        const val KEY_CYCLE_WIDGET = "cycle_widget"
        const val KEY_REFRESH_DATA = "refresh_data"
        const val KEY_TARGET_WIDGET_ID = "target_widget_id"

        const val CYCLE_DELAY = 5000L // 5 seconds
    }

    /**
     * Returns failure only when an exception reaches the outer catch; every other path, including
     * an early stop, no widgets or an unknown target, returns success. Follow-up work exists only
     * if a per-widget step returned an action.
     */
    override suspend fun doWork(): Result {
        // This id only tags log lines. Two workers started in the same millisecond get the same
        // tag.
        val workerId = "Worker-${System.currentTimeMillis()}"
        Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Starting doWork()")

        // A stop before any work counts as success, so nothing is retried and nothing is
        // scheduled.
        if (isStopped) {
            Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Already stopped, exiting")
            return Result.success()
        }
        
        val glanceAppWidgetManager = GlanceAppWidgetManager(context)
        // Holds every placed instance of ChallengeWidget; the mode below decides which of them are
        // touched.
        val glanceIds = glanceAppWidgetManager.getGlanceIds(ChallengeWidget::class.java)

        // With no widgets nothing is scheduled, so any cycle chain ends here.
        if (glanceIds.isEmpty()) {
            Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] No widgets found")
            return Result.success()
        }

        // A missing key reads as false or null. Empty input data therefore falls through every
        // branch and returns success without scheduling anything.
        val shouldCycle = inputData.getBoolean(KEY_CYCLE_WIDGET, false)
        val shouldRefresh = inputData.getBoolean(KEY_REFRESH_DATA, false)
        val targetWidgetId = inputData.getString(KEY_TARGET_WIDGET_ID)
        
        Log.d("ChallengeWidgetWorker", 
            "WORKER: [$workerId] cycle=$shouldCycle, refresh=$shouldRefresh, target=$targetWidgetId")

        // Collect cycle functions to execute ONLY on success
        var successCycleFun: (() -> Unit)? = null

        try {
            // Refresh wins when both flags are set. Cycling then happens only through the actions
            // returned for refreshed widgets.
            if (shouldRefresh) {
                // Handle complete data refresh for all widgets
                Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Refreshing ALL ${glanceIds.size} widgets")

                // Widgets are refreshed one after another, and each call fetches the data again
                // for its own widget.
                for ((index, glanceId) in glanceIds.withIndex()) {
                    // Widgets handled before a stop keep their new state. Their actions are still
                    // dropped, because the scheduling step below also checks isStopped.
                    if (isStopped) break
                    Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Refreshing widget ${index + 1}/${glanceIds.size}: $glanceId")
                    // Non-null actions are chained, so every widget that refreshed successfully
                    // gets its follow-up scheduled.
                    refreshWidgetData(glanceId, workerId)?.let { successCycleFun = chainScheduler(successCycleFun, it) }
                }

            } else if (shouldCycle && targetWidgetId != null) {
                // Handle cycling for a SPECIFIC widget
                val targetGlanceId = glanceIds.find { it.toString() == targetWidgetId }
                // If the target widget has been removed, nothing is scheduled for it, which ends
                // that widget's cycle chain.
                if (targetGlanceId != null) {
                    Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Cycling SPECIFIC widget: $targetGlanceId")
                    // Plain assignment is enough here because only one widget is handled in this
                    // branch.
                    successCycleFun = cycleSpecificWidget(targetGlanceId, workerId)
                } else {
                    Log.w("ChallengeWidgetWorker", "WORKER: [$workerId] Target widget not found: $targetWidgetId")
                }

            } else if (shouldCycle) {
                // Fallback: cycle all widgets (legacy behavior)
                Log.w("ChallengeWidgetWorker", "WORKER: [$workerId] Legacy cycle mode - cycling ALL widgets")
                // Same loop shape as the refresh branch, but each widget advances from its stored
                // position instead of reloading data.
                for ((index, glanceId) in glanceIds.withIndex()) {
                    if (isStopped) break
                    Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Cycling widget ${index + 1}/${glanceIds.size}: $glanceId")
                    // As with refresh, every widget's follow-up action is chained.
                    cycleSpecificWidget(glanceId, workerId)?.let { successCycleFun = chainScheduler(successCycleFun, it) }
                }
            }

        } catch (e: Exception) {
            // Both helpers catch their own errors, so this is reached only when something outside
            // them, or their own error handling, throws. All collected actions are discarded.
            Log.e("ChallengeWidgetWorker", "WORKER: [$workerId] Error in doWork: ${e.message}", e)
            return Result.failure()
        }

        Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Work completed successfully")

        // Schedule next cycles ONLY after this work completes successfully
        if (successCycleFun != null && !isStopped) {
            // The actions run inside doWork on the IO dispatcher, before Result is returned.
            Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Scheduling next cycle after successful completion")
            // Scheduled before returning, while this worker is still running
            withContext(Dispatchers.IO) {
                try {
                    // Runs after a short delay, inside this worker's coroutine
                    delay(100) // small grace period before re-scheduling
                    // The safe call is needed because successCycleFun is a var captured and
                    // reassigned in lambdas, so it cannot be smart-cast after the null check.
                    successCycleFun?.invoke()
                    Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Next cycle scheduled successfully")
                } catch (e: Exception) {
                    // A scheduling failure is only logged and the work still reports success, so
                    // the widget can be left with no next cycle.
                    Log.e("ChallengeWidgetWorker", "WORKER: [$workerId] Error scheduling next cycle: ${e.message}", e)
                }
            }
        }
        // Success is also returned when every widget failed and no action was collected.
        return Result.success()
    }

    /**
     * Cycle a specific widget to its next image.
     * Returns an action that schedules the follow-up work (next cycle or a refresh),
     * or null if an error occurred.
     */
    private suspend fun cycleSpecificWidget(glanceId: GlanceId, workerId: String): (() -> Unit)? {
        // Returns a refresh action when the state has nothing to show, a next-cycle action after a
        // successful advance, and null only after an exception.
        Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Cycling specific widget: $glanceId")

        try {
            // The identity transform reads the stored state without changing it;
            // updateAppWidgetState returns the resulting state.
            val currentState = updateAppWidgetState(
                context = context,
                definition = ChallengeWidgetStateDefinition,
                glanceId = glanceId
            ) { currentState -> currentState }

            // Handle different states for this specific widget
            when (currentState) {
                is ChallengeWidgetState.Success -> {
                    val users = currentState.users
                    // A Success state with no users cannot advance, so a refresh is requested
                    // instead of a cycle.
                    if (users.isEmpty()) {
                        Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] No users in widget $glanceId, needs refresh")
                        return { ChallengeWidgetUpdater.scheduleRefresh(context) }
                    }

                    // Calculate next position for THIS widget only
                    var nextUserIndex = currentState.currentUserIndex
                    // Worked example: challenge counts [2, 0, 3] at user 0, challenge 1 gives
                    // challenge 2, which is ≥ 2. That resets to challenge 0 and moves to user 1.
                    // The loop below skips the empty user 1 and lands on user 2, challenge 0.
                    var nextChallengeIndex = currentState.currentChallengeIndex + 1

                    // A stored user index outside users throws here, and the catch below puts the
                    // widget into the Error state.
                    val currentUserChallenges = users[nextUserIndex].challenges
                    if (nextChallengeIndex >= currentUserChallenges.size) {
                        nextChallengeIndex = 0
                        nextUserIndex = (nextUserIndex + 1) % users.size
                    }

                    // Skip users with no challenges
                    var attempts = 0
                    // Skipping only happens after the challenge index has been reset to 0, because
                    // an empty current user always fails the size check above. The attempts bound
                    // stops an endless loop when no user has challenges.
                    while (users[nextUserIndex].challenges.isEmpty() && attempts < users.size) {
                        nextUserIndex = (nextUserIndex + 1) % users.size
                        attempts++
                    }

                    // attempts reaches users.size only when every user's list is empty, for
                    // example 3 users with no challenges, which takes 3 skips. The widget then
                    // asks for new data.
                    if (attempts >= users.size) {
                        Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] No challenges in widget $glanceId")
                        return { ChallengeWidgetUpdater.scheduleRefresh(context) }
                    }

                    // Download image for THIS widget's new position
                    Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Widget $glanceId moving to user=$nextUserIndex, challenge=$nextChallengeIndex")

                    val challengePicUrl = users[nextUserIndex].challenges[nextChallengeIndex].challengePicUrl
                    // A download failure throws, skips the state write below, and lands in the
                    // catch, so the widget shows Error rather than a stale image.
                    val localImagePath = downloadAndCacheImage(challengePicUrl)

                    // Update state for THIS widget only
                    updateAppWidgetState(
                        context = context,
                        definition = ChallengeWidgetStateDefinition,
                        glanceId = glanceId
                    ) { old ->
                        ChallengeWidgetState.Success(
                            users = users,
                            currentUserIndex = nextUserIndex,
                            currentChallengeIndex = nextChallengeIndex,
                            showImage = true,
                            currentImageUrl = localImagePath
                        )
                    }
                    
                    // Update UI for THIS widget only
                    ChallengeWidget().update(context, glanceId)
                    // The new state is written before update is called, so the redraw reads the
                    // advanced position and the cached image URI.
                    Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Completed cycle for widget $glanceId")

                    // Schedule ONLY next cycle for THIS widget
                    return { ChallengeWidgetUpdater.scheduleCycleForWidget(context, glanceId) }
                }
                
                is ChallengeWidgetState.Loading, is ChallengeWidgetState.Error -> {
                    // A widget that is loading or showing an error cannot be advanced, so the
                    // cycle is turned into a refresh request.
                    Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Widget $glanceId in ${currentState::class.simpleName} state, needs refresh")
                    // Delegate to the updater to schedule a refresh
                    return { ChallengeWidgetUpdater.scheduleRefresh(context) }
                }
            }

        } catch (e: Exception) {
            // On failure the widget is switched to Error and redrawn. Null is returned, so doWork
            // schedules nothing for this widget.
            Log.e("ChallengeWidgetWorker", "WORKER: [$workerId] Error cycling widget $glanceId: ${e.message}", e)
            updateAppWidgetState(
                context = context,
                definition = ChallengeWidgetStateDefinition,
                glanceId = glanceId
            ) { old -> ChallengeWidgetState.Error("Something went wrong!") }
            ChallengeWidget().update(context, glanceId)
        }

        // Only the catch path reaches this point; every branch of the when returns.
        return null
    }

    /**
     * Refresh data for a specific widget (used in complete refresh).
     * Returns an action that schedules the next cycle for this widget if successful.
     */
    private suspend fun refreshWidgetData(glanceId: GlanceId, workerId: String): (() -> Unit)? {
        // Returns the next-cycle action only when data and the first image both load. Empty data
        // and errors return null and stop this widget's chain.
        Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Refreshing widget $glanceId")

        try {
            // Each widget triggers its own fetch, so refreshing N widgets fetches N times.
            val freshData = fetchUsersAndChallenges()
            Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Fetched ${freshData.size} users for widget $glanceId")

            // Empty data is stored as Success with no users rather than as Error. A later cycle of
            // that state would request a refresh.
            if (freshData.isEmpty()) {
                updateAppWidgetState(
                    context = context,
                    definition = ChallengeWidgetStateDefinition,
                    glanceId = glanceId
                ) { old -> ChallengeWidgetState.Success(emptyList(), 0, 0, true, null) }
                ChallengeWidget().update(context, glanceId)
                return null
            }

            // Starts at the first user with challenges; if no user has any this throws, and the
            // catch below puts the widget in the Error state with no follow-up.
            val firstUserIndex = freshData.indexOfFirst { it.challenges.isNotEmpty() }
            // Shows the first challenge of the first user who has challenges. For users with
            // challenge counts [0, 4], that is user 1, challenge 0.
            val challengePicUrl = freshData[firstUserIndex].challenges[0].challengePicUrl
            val localImagePath = downloadAndCacheImage(challengePicUrl)

            // The whole fresh list replaces the old one, and the stored position restarts at the
            // same user and challenge 0.
            updateAppWidgetState(
                context = context,
                definition = ChallengeWidgetStateDefinition,
                glanceId = glanceId
            ) { old -> ChallengeWidgetState.Success(freshData, firstUserIndex, 0, true, localImagePath) }

            // The redraw comes after the state write so the widget renders the fresh data.
            ChallengeWidget().update(context, glanceId)
            Log.d("ChallengeWidgetWorker", "WORKER: [$workerId] Refresh completed for widget $glanceId")

            // A successful refresh starts this widget's own cycle instead of one shared cycle.
            return { ChallengeWidgetUpdater.scheduleCycleForWidget(context, glanceId) }

        } catch (e: Exception) {
            Log.e("ChallengeWidgetWorker", "WORKER: [$workerId] Error refreshing widget $glanceId: ${e.message}", e)
            updateAppWidgetState(
                context = context,
                definition = ChallengeWidgetStateDefinition,
                glanceId = glanceId
            ) { old -> ChallengeWidgetState.Error("Failed to load data: ${e.message}") }
            ChallengeWidget().update(context, glanceId)
            return null
        }
    }

    /**
     * Download an image and cache it locally.
     * This runs in IO context to avoid blocking the main thread.
     */
    private suspend fun downloadAndCacheImage(imageUrl: String): String = withContext(Dispatchers.IO) {
        // Returns a content URI string for a non-empty cached file, or throws. Every failure is
        // rewrapped as a plain Exception that keeps only the message, so the original type and
        // cause are lost.
        try {
            // An empty URL fails immediately, and callers turn that into the Error state.
            if (imageUrl.isEmpty()) {
                throw Exception("Image URL is empty")
            }

            Log.d("ChallengeWidgetWorker", "DEBUG: Attempting to download image from: $imageUrl")

            // If the URL doesn't have a protocol, assume it's a Firebase Storage path
            val fullUrl = if (!imageUrl.startsWith("http")) {
                Log.d("ChallengeWidgetWorker", "DEBUG: URL doesn't have protocol, assuming Firebase Storage")
                try {
                    // Values without an http prefix are treated as names under the images/ folder
                    // of the default storage bucket.
                    val storageRef = FirebaseStorage.getInstance().getReference("images/$imageUrl")
                    // Tasks.await blocks the thread, which is acceptable here because the block
                    // runs on the IO dispatcher.
                    val downloadUrl = Tasks.await(storageRef.downloadUrl)
                    Log.d("ChallengeWidgetWorker", "DEBUG: Got download URL: $downloadUrl")
                    downloadUrl.toString()
                } catch (e: Exception) {
                    Log.e("ChallengeWidgetWorker", "DEBUG: Failed to get download URL: ${e.message}", e)
                    // If resolving the download URL fails, a public media URL for the same object
                    // is built from the app's configured bucket name.
                    val publicUrl =
                        "https://firebasestorage.googleapis.com/v0/b/${FirebaseApp.getInstance().options.storageBucket}/o/images%2F$imageUrl?alt=media"
                    publicUrl
                }
            } else {
                imageUrl
            }

            // The cache file name below comes from the resolved URL's hashCode, so the same URL
            // always reuses one file. Different URLs with equal hash codes would share a file.
            Log.d("ChallengeWidgetWorker", "DEBUG: Using full URL: $fullUrl")

            // Create a destination file in cache directory
            val imageFile = File(context.cacheDir, "challenge_${fullUrl.hashCode()}.jpg")

            // Make sure cache directory exists
            if (!context.cacheDir.exists()) {
                // Ensures the cache directory exists before the file is written.
                context.cacheDir.mkdirs()
            }
            Log.d("ChallengeWidgetWorker", "DEBUG: Cache directory: ${context.cacheDir.absolutePath}")

            // If file exists and is not empty, return its URI
            if (imageFile.exists() && imageFile.length() > 0) {
                // Any non-empty cached file is reused without checking whether the remote image
                // has changed.
                Log.d("ChallengeWidgetWorker", "DEBUG: Using cached image: ${imageFile.absolutePath}")
                return@withContext getUriForFile(imageFile).toString()
            }

            // Try direct download first (instead of using Coil)
            val success = try {
                Log.d("ChallengeWidgetWorker", "DEBUG: Attempting direct download from: $fullUrl")
                // Connection timeouts are 10 s and read timeouts 15 s, so a stalled server fails
                // over to Coil instead of hanging the worker.
                val connection = URL(fullUrl).openConnection().apply {
                    connectTimeout = 10000  // 10 seconds
                    readTimeout = 15000     // 15 seconds
                    addRequestProperty("User-Agent", "Mozilla/5.0")
                }

                // For HTTP URLs, getInputStream throws on error status codes, which sends control
                // to the Coil fallback.
                connection.getInputStream().use { input ->
                    FileOutputStream(imageFile).use { output ->
                        input.copyTo(output)
                        output.flush()
                    }
                }

                // Verify download
                if (imageFile.exists() && imageFile.length() > 0) {
                    // An empty file counts as a failure, even when the stream copy itself
                    // succeeded.
                    Log.d("ChallengeWidgetWorker", "DEBUG: Image downloaded directly: ${imageFile.absolutePath}")
                    true
                } else {
                    throw Exception("File not created after direct download")
                }
            } catch (e: Exception) {
                Log.e("ChallengeWidgetWorker", "DEBUG: Direct download failed: ${e.message}", e)
                // Deleting the partial file keeps a truncated download from later passing the
                // cached-file check.
                imageFile.delete()

                // Fall back to Coil if direct download fails
                Log.d("ChallengeWidgetWorker", "DEBUG: Trying Coil as fallback")
                // The deferred turns the listener callbacks into a value that this coroutine can
                // suspend on.
                val completableDeferred = CompletableDeferred<Boolean>()

                val imageRequest = ImageRequest.Builder(context)
                    .data(fullUrl)
                    .listener(object : ImageRequest.Listener {
                        override fun onStart(request: ImageRequest) {}

                        override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                            try {
                                // Only bitmap results are written, re-encoded as JPEG at quality
                                // 90. Any other image type leaves the file empty, and the final
                                // size check rejects it.
                                FileOutputStream(imageFile).use { out ->
                                    (result.image as? BitmapImage)?.bitmap?.compress(
                                        Bitmap.CompressFormat.JPEG,
                                        90,
                                        out
                                    )
                                    out.flush()
                                }
                                Log.d("ChallengeWidgetWorker", "DEBUG: Image downloaded with Coil: ${imageFile.absolutePath}")
                                // Completing with true only says the write ran; the final check
                                // still confirms the file has content.
                                completableDeferred.complete(true)
                            } catch (e: Exception) {
                                Log.e("ChallengeWidgetWorker", "DEBUG: Failed to save image from Coil: ${e.message}", e)
                                completableDeferred.complete(false)
                            }
                        }

                        override fun onError(request: ImageRequest, result: ErrorResult) {
                            Log.e("ChallengeWidgetWorker", "DEBUG: Coil download failed: $result", result.throwable)
                            // A Coil error completes with false, and the final check turns that
                            // into a thrown failure.
                            completableDeferred.complete(false)
                        }

                        override fun onCancel(request: ImageRequest) {}
                    })
                    .build()

                // A new ImageLoader is built on each fallback, so nothing is shared between calls.
                val loader = ImageLoader.Builder(context).build()
                loader.execute(imageRequest)
                // The await finishes once a listener callback completes the deferred.
                completableDeferred.await()
            }

            // Both paths must leave a non-empty file; otherwise the method throws.
            if (success && imageFile.exists() && imageFile.length() > 0) {
                Log.d("ChallengeWidgetWorker", "DEBUG: Download successful, returning URI")
                return@withContext getUriForFile(imageFile).toString()
            } else {
                throw Exception("Failed to download image from $fullUrl")
            }
        } catch (e: Exception) {
            Log.e("ChallengeWidgetWorker", "DEBUG: Error in downloadAndCacheImage: ${e.message}", e)
            // The rethrow makes the caller's catch set the widget to Error.
            throw Exception("Error downloading image: ${e.message}")
        }
    }

    /**
     * Get a content URI for the given file using FileProvider.
     */
    private fun getUriForFile(file: File): Uri {
        // FileProvider.getUriForFile throws IllegalArgumentException if the file is not under a
        // path configured for this authority. That is logged and rethrown.
        try {
            // The authority is derived from the package name, so it must match the provider
            // declared for this app.
            val authority = "${context.packageName}.fileprovider"
            Log.d("ChallengeWidgetWorker", "Using authority: $authority for file: ${file.absolutePath}")

            val uri = FileProvider.getUriForFile(
                context,
                authority,
                file
            )

            // The first read grant goes to this app's own package.
            context.grantUriPermission(context.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // A HOME intent resolves to the default launcher, which is usually the process that
            // draws home-screen widgets.
            val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
            }

            // API 33 and later require the ResolveInfoFlags overload; older versions use the
            // deprecated int-flag call.
            val launcherInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.resolveActivity(
                    launcherIntent,
                    PackageManager.ResolveInfoFlags.of(
                        PackageManager.MATCH_DEFAULT_ONLY.toLong()
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.resolveActivity(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY)
            }

            // Null when no single default launcher resolves; the launcher grant is then skipped.
            val launcherPackageName = launcherInfo?.activityInfo?.packageName

            if (launcherPackageName != null) {
                Log.d("ChallengeWidgetWorker", "Granting permission to launcher: $launcherPackageName")
                context.grantUriPermission(
                    launcherPackageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                )
            }

            // The system UI grant has its own try, so a failure there does not prevent the URI
            // from being returned.
            try {
                val systemUiPackage = "com.android.systemui"
                context.grantUriPermission(
                    systemUiPackage,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                )
            } catch (e: Exception) {
                Log.e("ChallengeWidgetWorker", "Error granting permission to system UI: ${e.message}")
            }

            Log.d("ChallengeWidgetWorker", "Created URI: $uri")
            return uri
        } catch (e: Exception) {
            // Failures are logged and rethrown unchanged, and downloadAndCacheImage then wraps
            // them.
            Log.e("ChallengeWidgetWorker", "Error in getUriForFile: ${e.message}", e)
            throw e
        }
    }
}
