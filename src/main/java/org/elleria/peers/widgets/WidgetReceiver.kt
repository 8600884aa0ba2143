/*
 * Turns Android app widget lifecycle broadcasts for a Glance challenge widget into background
 * refresh work handled by ChallengeWidgetUpdater and WorkManager. onEnabled and onUpdate schedule
 * refreshes. onUpdate compares the platform's widget IDs with Glance's IDs to choose between one
 * global refresh and a separate cycle for each widget. onDeleted restarts the cycles of the
 * widgets that remain, and onDisabled cancels the refresh work. onUpdate and onDeleted do their
 * Glance lookups in coroutines on the IO dispatcher, and every failure goes through logError to
 * both analytics and Logcat.
 */
package org.elleria.peers.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elleria.peers.ui.analytics.AnalyticsWrapper
import org.elleria.peers.ui.analytics.createErrorParams

class WidgetReceiver : GlanceAppWidgetReceiver() {

    /**
     * Glance renders every widget of this provider through this single ChallengeWidget instance.
     */
    override val glanceAppWidget: GlanceAppWidget = ChallengeWidget()

    /**
     * Sends a "widget_error" analytics event built by createErrorParams, then writes the same
     * message to Logcat. The fixed keys are added after additionalParams with +, so they replace
     * any caller keys of the same name. The message is cut to its first 100 characters for
     * analytics only, while Logcat gets it in full.
     */
    private fun logError(context: Context, error: String, exception: Exception? = null, additionalParams: Map<String, Any> = emptyMap()) {
        val analytics = AnalyticsWrapper(context)
        val errorParams = createErrorParams(
            error = exception,
            additionalParams = additionalParams + mapOf(
                "widget_type" to "challenge_widget",
                "error_msg" to error.take(100)
            )
        )
        analytics.logEvent(
            eventName = "widget_error",
            params = errorParams
        )
        Log.e("WidgetReceiver", error, exception)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        try {
            Log.d("WidgetReceiver", "Widget provider enabled - scheduling refresh for ALL widgets")
            // This will schedule work for any existing widgets
            ChallengeWidgetUpdater.scheduleRefresh(context)
        } catch (e: Exception) {
            logError(context, "Error in onEnabled", e, mapOf("method" to "onEnabled"))
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        Log.d("WidgetReceiver", "Widget update called for ${appWidgetIds.size} widgets: ${appWidgetIds.contentToString()}")

        // The launched job is not awaited, so onUpdate returns before the Glance ID lookup and
        // scheduling run.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val glanceManager = GlanceAppWidgetManager(context)
                val widgetIds = glanceManager.getGlanceIds(ChallengeWidget::class.java)

                Log.d("WidgetReceiver", "Found ${widgetIds.size} Glance widgets")

                // With no Glance IDs there is nothing to start a per-widget cycle for, so a global
                // refresh is scheduled instead.
                if (widgetIds.isEmpty()) {
                    Log.d("WidgetReceiver", "No Glance widgets found, scheduling global refresh")
                    ChallengeWidgetUpdater.scheduleRefresh(context)
                } else {
                    val analytics = AnalyticsWrapper(context)
                    analytics.logEvent(
                        eventName = "widget_updated",
                        params = mapOf(
                            "widget_type" to "challenge_widget",
                            "widget_count" to widgetIds.size,
                            "app_widget_ids" to appWidgetIds.contentToString()
                        )
                    )

                    // Check if we have a mismatch between app widget IDs and Glance IDs
                    if (widgetIds.size != appWidgetIds.size) {
                        // Only the sizes are compared, not the IDs themselves. For example, 3
                        // Glance IDs against an update for 2 app widget IDs takes this branch.
                        // Equal counts start cycles over the Glance IDs, not over appWidgetIds.
                        Log.d("WidgetReceiver", "Widget count mismatch (${widgetIds.size} vs ${appWidgetIds.size}), scheduling global refresh")
                        ChallengeWidgetUpdater.scheduleRefresh(context)
                    } else {
                        Log.d("WidgetReceiver", "Widget count matches, starting individual cycles")
                        // Start individual cycles for each widget
                        widgetIds.forEach { glanceId ->
                            Log.d("WidgetReceiver", "Starting cycle for widget: $glanceId")
                            ChallengeWidgetUpdater.scheduleCycleForWidget(context, glanceId)
                        }
                    }
                }
            } catch (e: Exception) {
                // The catch also schedules a global refresh, so refresh work is still queued when
                // the lookup or scheduling throws.
                logError(context, "Error in onUpdate: ${e.message}", e, mapOf("method" to "onUpdate"))
                // Fall back to scheduling a global refresh
                ChallengeWidgetUpdater.scheduleRefresh(context)
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        Log.d("WidgetReceiver", "Widgets deleted: ${appWidgetIds.contentToString()}")

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val glanceManager = GlanceAppWidgetManager(context)
                val remainingGlanceIds = glanceManager.getGlanceIds(ChallengeWidget::class.java)

                Log.d("WidgetReceiver", "Remaining widgets after deletion: ${remainingGlanceIds.size}")

                // Restart cycles for remaining widgets
                if (remainingGlanceIds.isNotEmpty()) {
                    Log.d("WidgetReceiver", "Restarting cycles for remaining ${remainingGlanceIds.size} widgets")
                    // Each remaining widget's cycle is cancelled and then scheduled again, which
                    // starts it over. The deleted IDs are not cancelled here.
                    remainingGlanceIds.forEach { glanceId ->
                        ChallengeWidgetUpdater.cancelCycleForWidget(context, glanceId)
                        ChallengeWidgetUpdater.scheduleCycleForWidget(context, glanceId)
                    }
                } else {
                    Log.d("WidgetReceiver", "No widgets remaining, no cycles to restart")
                }
            } catch (e: Exception) {
                logError(context, "Error in onDeleted: ${e.message}", e, mapOf("method" to "onDeleted"))
            }
        }
    }

    override fun onDisabled(context: Context) {
        // Android calls this when the last widget of this provider is removed.
        super.onDisabled(context)
        try {
            Log.d("WidgetReceiver", "Widget provider disabled - cancelling all widget work")
            // Cancel any pending work when no widgets are active
            val workManager = WorkManager.getInstance(context)
            // WorkManager matches unique work names and tags exactly, so these strings have to
            // equal the name and tag the work was enqueued with, or nothing is cancelled.
            workManager.cancelUniqueWork("challenge_widget_refresh_all")
            workManager.cancelAllWorkByTag("org.elleria.peers.widgets.ChallengeWidgetWorker")

            Log.d("WidgetReceiver", "All widget work cancelled")
        } catch (e: Exception) {
            logError(context, "Error in onDisabled: ${e.message}", e, mapOf("method" to "onDisabled"))
        }
    }
}
