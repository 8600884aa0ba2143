package org.elleria.peers.widgets

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object ChallengeWidgetUpdater {

    /**
     * Schedule a data refresh for ALL widgets
     */
    fun scheduleRefresh(context: Context) {
        Log.d("ChallengeWidgetUpdater", "SCHEDULING: Widget refresh for ALL widgets")
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // This flag marks the request as a full refresh, while cycle requests set "cycle_widget".
        val inputData = Data.Builder()
            .putBoolean("refresh_data", true)
            .build()

        val request = OneTimeWorkRequest.Builder(ChallengeWidgetWorker::class.java)
            .setConstraints(constraints)
            .setInputData(inputData)
            .build()

        // REPLACE drops any pending all-widget refresh, so repeated calls collapse into one run
        // that starts once a network is connected.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "challenge_widget_refresh_all",
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    /**
     * Schedule cycle for a specific widget only
     * @param context Android context
     * @param glanceId The widget instance ID to cycle
     */
    fun scheduleCycleForWidget(context: Context, glanceId: GlanceId) {
        // Schedule and cancel must build this name the same way, or cancelUniqueWork will not find
        // the pending work.
        val uniqueWorkName = "challenge_widget_cycle_${glanceId.hashCode()}"
        Log.d("ChallengeWidgetUpdater", "SCHEDULING: Cycle for widget $glanceId (work: $uniqueWorkName)")
        
        // "target_widget_id" carries glanceId as text and is tied to this widget's own unique work
        // name.
        val inputData = Data.Builder()
            .putBoolean("cycle_widget", true)
            .putString("target_widget_id", glanceId.toString())
            .build()

        // Unlike the refresh, this request has no network constraint. With REPLACE, each call for
        // the same widget restarts the 5-second delay.
        val request = OneTimeWorkRequest.Builder(ChallengeWidgetWorker::class.java)
            .setInputData(inputData)
            .setInitialDelay(ChallengeWidgetWorker.CYCLE_DELAY, TimeUnit.MILLISECONDS)
            .build()

        // Use unique work name with widget ID hash to prevent conflicts between different widgets
        WorkManager.getInstance(context).enqueueUniqueWork(
            uniqueWorkName,
            ExistingWorkPolicy.REPLACE,
            request
        )
        Log.d("ChallengeWidgetUpdater", "SCHEDULED: Widget-specific cycle work '$uniqueWorkName'")
    }

    /**
     * Cancel the cycling for a specific widget
     */
    fun cancelCycleForWidget(context: Context, glanceId: GlanceId) {
        val uniqueWorkName = "challenge_widget_cycle_${glanceId.hashCode()}"
        Log.d("ChallengeWidgetUpdater", "CANCELLING: Cycle work for widget $glanceId")
        WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName)
    }

    /**
     * DEPRECATED: Use scheduleCycleForWidget() instead; this only logs a warning
     */
    @Deprecated("Use scheduleCycleForWidget() instead")
    fun scheduleCycleToNext(context: Context) {
        Log.w("ChallengeWidgetUpdater", "DEPRECATED: scheduleCycleToNext() called - this can cause multi-widget issues")
    }
}
