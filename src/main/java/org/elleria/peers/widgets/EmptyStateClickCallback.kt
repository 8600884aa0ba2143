/*
 * Handles a tap on the challenge widget while it shows its empty state. It logs an analytics
 * event, finds the platform app widget id for the tapped GlanceId, and opens the widget
 * configuration activity for that id. To find the id, it scans every widget id registered for
 * WidgetReceiver and asks GlanceAppWidgetManager for each one's GlanceId until one equals the
 * tapped id. If no id matches, or anything throws, it opens the main activity instead, so a tap
 * always tries to launch some screen.
 */
package org.elleria.peers.widgets

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback
import org.elleria.peers.ui.analytics.AnalyticsWrapper

/**
 * Click callback for empty state widget actions
 */
class EmptyStateClickCallback : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        try {
            Log.d("EmptyStateClickCallback", "Widget clicked in empty state, glanceId: $glanceId")

            // Track widget click analytics
            val analytics = AnalyticsWrapper(context)
            // The event is logged before the id lookup, so it is recorded even when the lookup
            // fails and the fallback path runs.
            analytics.logEvent("widget_clicked", mapOf(
                "widget_type" to "challenge_widget",
                "state" to "empty_state",
                "glance_id" to glanceId.toString()
            ))

            // Get the AppWidgetManager ID that corresponds to this GlanceId
            val appWidgetId = getAppWidgetIdFromGlanceId(context, glanceId)

            if (appWidgetId != null) {
                Log.d("EmptyStateClickCallback", "Found matching AppWidgetManager ID: $appWidgetId")

                // Empty state - open configuration activity
                val intent = Intent(context, ChallengeWidgetConfigureActivity::class.java).apply {
                    // NEW_TASK is required because the context passed here is not an Activity.
                    // CLEAR_TOP closes any activities above an existing instance of the configure
                    // activity in its task.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // The configuration activity needs this extra to know which widget instance it
                    // is setting up.
                    putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }

                context.startActivity(intent)
                Log.d("EmptyStateClickCallback", "Launched configuration activity")
            } else {
                // A null here covers three cases: no widgets are registered, no registered id maps
                // to this GlanceId, or the lookup itself threw.
                Log.e("EmptyStateClickCallback", "Could not find matching AppWidgetManager ID for GlanceId: $glanceId")

                // Fallback: open main activity
                val mainIntent = Intent(context, org.elleria.peers.MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(mainIntent)
            }

        } catch (e: Exception) {
            // Failures in analytics, the lookup or either launch all end up here. The launch below
            // is not wrapped in a try, so if it fails the exception escapes to Glance.
            Log.e("EmptyStateClickCallback", "Error handling empty state widget click: ${e.message}", e)

            // Fallback: open main activity
            val fallbackIntent = Intent(context, org.elleria.peers.MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(fallbackIntent)
        }
    }

    /**
     * Maps a GlanceId to its corresponding AppWidgetManager ID
     */
    private suspend fun getAppWidgetIdFromGlanceId(context: Context, targetGlanceId: GlanceId): Int? {
        // The outer try turns any failure, such as in getting the managers, into null, which
        // onAction handles the same way as no match.
        return try {
            val appWidgetManager = android.appwidget.AppWidgetManager.getInstance(context)
            val glanceManager = GlanceAppWidgetManager(context)

            // Get all AppWidget IDs for our Challenge Widget
            val componentName = android.content.ComponentName(context, WidgetReceiver::class.java)
            // Only instances of this receiver's provider are scanned. An empty array skips the
            // loop and returns null.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

            Log.d("EmptyStateClickCallback", "Found ${appWidgetIds.size} app widget IDs: ${appWidgetIds.contentToString()}")

            // Try to find which AppWidgetManager ID corresponds to the target GlanceId
            for (appWidgetId in appWidgetIds) {
                // This inner try logs and skips a single id that fails to map, so the remaining
                // ids are still checked.
                try {
                    val glanceId = glanceManager.getGlanceIdBy(appWidgetId)
                    Log.d("EmptyStateClickCallback", "AppWidgetId $appWidgetId maps to GlanceId $glanceId")

                    // The first match wins. For example, with ids [12, 15] and a tapped GlanceId
                    // that comes from 15, id 12 is checked first, and then 15 is returned.
                    if (glanceId == targetGlanceId) {
                        Log.d("EmptyStateClickCallback", "Found matching pair: AppWidgetId $appWidgetId <-> GlanceId $glanceId")
                        return appWidgetId
                    }
                } catch (e: Exception) {
                    Log.w("EmptyStateClickCallback", "Error getting GlanceId for AppWidgetId $appWidgetId: ${e.message}")
                }
            }

            Log.w("EmptyStateClickCallback", "No matching AppWidgetId found for GlanceId: $targetGlanceId")
            null

        } catch (e: Exception) {
            Log.e("EmptyStateClickCallback", "Error in getAppWidgetIdFromGlanceId: ${e.message}", e)
            null
        }
    }
}
