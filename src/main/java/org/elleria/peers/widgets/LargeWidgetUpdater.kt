/*
 * Queues one-time LargeWidgetWorker jobs through WorkManager: a refresh covering all large
 * widgets, and a delayed cycle step for a single widget. Each job is enqueued under a unique work
 * name with REPLACE, so a new request supersedes a pending one of the same name. Per-widget names
 * are built from the GlanceId hash code, and cancellation has to build the identical name to reach
 * that work.
 */
package org.elleria.peers.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object LargeWidgetUpdater {

    fun scheduleRefresh(context: Context) {
        android.util.Log.d("LargeWidgetUpdater", "SCHEDULING: Large widget refresh for ALL widgets")

        // The flag travels in the work's input Data, so this key string has to match the one the
        // worker reads.
        val inputData = Data.Builder().putBoolean("refresh_large_data", true).build()

        val largeRefreshWork = OneTimeWorkRequest.Builder(LargeWidgetWorker::class.java)
            .setInputData(inputData)
            .build()

        WorkManager
            .getInstance(context)
            .enqueueUniqueWork(
                "large_widget_refresh_all",
                ExistingWorkPolicy.REPLACE,
                largeRefreshWork
            )
    }

    // MULTI-WIDGET SUPPORT: Schedule cycle for a specific large widget
    fun scheduleCycleForWidget(context: Context, glanceId: GlanceId) {
        // This name must equal the one built in cancelCycleForWidget. Scheduling again for the
        // same widget replaces its still-pending cycle rather than adding a second one.
        val widgetSpecificWorkName = "large_widget_cycle_${glanceId.hashCode()}"
        android.util.Log.d("LargeWidgetUpdater", "SCHEDULING: Cycle for large widget $glanceId (work: $widgetSpecificWorkName)")

        val inputData = Data.Builder()
            .putBoolean("cycle_large_widget", true)
            .putString("target_large_widget_id", glanceId.toString()) // Pass specific large widget ID
            .build()

        val widgetSpecificCycleWork =
            OneTimeWorkRequest.Builder(LargeWidgetWorker::class.java)
                .setInputData(inputData)
                .setInitialDelay(LargeWidgetWorker.CYCLE_DELAY, TimeUnit.MILLISECONDS)
                .build()

        WorkManager
            .getInstance(context)
            .enqueueUniqueWork(
                widgetSpecificWorkName,
                ExistingWorkPolicy.REPLACE,
                widgetSpecificCycleWork
            )

        android.util.Log.d("LargeWidgetUpdater", "SCHEDULED: Large widget-specific cycle work '$widgetSpecificWorkName'")
    }

    // Cancel cycle work for a specific large widget
    fun cancelCycleForWidget(context: Context, glanceId: GlanceId) {
        val widgetSpecificWorkName = "large_widget_cycle_${glanceId.hashCode()}"
        android.util.Log.d("LargeWidgetUpdater", "CANCELLING: Cycle work for large widget $glanceId")

        WorkManager
            .getInstance(context)
            .cancelUniqueWork(widgetSpecificWorkName)
    }

    // DEPRECATED: only logs a warning
    @Deprecated("Use scheduleCycleForWidget() instead")
    fun scheduleCycleToNext(context: Context) {
        // Kept so existing callers still compile; it enqueues no work.
        android.util.Log.w("LargeWidgetUpdater", "DEPRECATED: scheduleCycleToNext() called - this can cause multi-widget issues")
        // Intentionally does not schedule anything
    }
}
