/*
 * Handles a tap on the large widget while it shows its empty state. It logs an analytics event,
 * then looks for the platform app widget id whose Glance id equals the tapped one, and opens
 * LargeWidgetConfigureActivity for that widget. The lookup goes through every id registered for
 * the LargeWidgetReceiver provider. For each id it asks GlanceAppWidgetManager for the matching
 * GlanceId and stops at the first one that is equal. If no id matches, or onAction throws,
 * MainActivity is opened instead, so a failed lookup still leads the user into the app.
 */
package org.elleria.peers.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback
import org.elleria.peers.MainActivity
import org.elleria.peers.ui.analytics.AnalyticsWrapper

class LargeWidgetEmptyStateClickCallback : ActionCallback {

    override suspend fun onAction(
        context: Context, 
        glanceId: GlanceId, 
        parameters: ActionParameters
    ) {
        // The whole body sits inside one guard, so an exception from analytics, the lookup or the
        // configure launch ends in the catch below, which starts MainActivity.
        try {
            android.util.Log.d("LargeWidgetEmptyStateClickCallback", "Large widget clicked in empty state, glanceId: $glanceId")
            
            // Track widget click analytics
            val analytics = AnalyticsWrapper(context)
            // The glance_id value is the GlanceId's toString form, because the analytics map
            // carries plain values rather than the id object.
            analytics.logEvent("widget_clicked", mapOf(
                "widget_type" to "large_widget",
                "state" to "empty_state",
                "glance_id" to glanceId.toString()
            ))
            
            // Get the AppWidgetManager ID that matches this GlanceId
            val appWidgetId = getAppWidgetIdFromGlanceId(context, glanceId)
            
            // A null here covers two cases: no provider id matched, or the lookup itself threw.
            // The user sees the same fallback either way.
            if (appWidgetId != null) {
                android.util.Log.d("LargeWidgetEmptyStateClickCallback", "Found matching AppWidgetManager ID: $appWidgetId")
                
                // Launch the large widget-specific configuration activity
                val intent = Intent(context, LargeWidgetConfigureActivity::class.java).apply {
                    // NEW_TASK is required to start an activity from a non-Activity context.
                    // CLEAR_TOP closes any activities above an existing instance of the configure
                    // screen in its task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // The platform id goes under the standard AppWidgetManager extra key. It is
                    // the only link in this intent back to the widget that was tapped.
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
                context.startActivity(intent)
                
                android.util.Log.d("LargeWidgetEmptyStateClickCallback", "Launched large widget configuration activity")
            } else {
                android.util.Log.e("LargeWidgetEmptyStateClickCallback", "Could not find matching AppWidgetManager ID for GlanceId: $glanceId")
                
                // Fallback: launch main app
                val fallbackIntent = Intent(context, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallbackIntent)
            }
            
        } catch (e: Exception) {
            // Any failure is logged with its stack trace, then the same fallback as the no-match
            // branch runs.
            android.util.Log.e("LargeWidgetEmptyStateClickCallback", "Error handling large widget empty state click: ${e.message}", e)
            
            // Fallback: launch main app
            val fallbackIntent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(fallbackIntent)
        }
    }
    
    /**
     * Finds the platform id by reverse mapping, because the callback receives only a GlanceId. For
     * example, with provider ids [12, 15] where 15 maps to the target, 12 is checked and skipped,
     * and then 15 is returned.
     */
    private suspend fun getAppWidgetIdFromGlanceId(
        context: Context,
        targetGlanceId: GlanceId
    ): Int? {
        return try {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val glanceAppWidgetManager = GlanceAppWidgetManager(context)
            
            // Get all large widget IDs from AppWidgetManager
            val largeWidgetProviderComponent = android.content.ComponentName(
                context, LargeWidgetReceiver::class.java
            )
            // Only ids of this provider are searched, so a GlanceId belonging to another receiver
            // never matches. An empty array skips the loop and returns null.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(largeWidgetProviderComponent)
            
            android.util.Log.d("LargeWidgetEmptyStateClickCallback", "Found ${appWidgetIds.size} large widget IDs: ${appWidgetIds.contentToString()}")
            
            // Find the AppWidgetManager ID that corresponds to our target GlanceId
            for (appWidgetId in appWidgetIds) {
                // Each id has its own guard, so one id that fails to map is logged and skipped and
                // the rest are still checked.
                try {
                    val glanceIdForAppWidget = glanceAppWidgetManager.getGlanceIdBy(appWidgetId)
                    android.util.Log.d("LargeWidgetEmptyStateClickCallback", "Large AppWidgetId $appWidgetId maps to GlanceId $glanceIdForAppWidget")
                    
                    // The first equal GlanceId wins, and the method returns straight from inside
                    // the loop.
                    if (glanceIdForAppWidget == targetGlanceId) {
                        android.util.Log.d("LargeWidgetEmptyStateClickCallback", "Found matching large widget pair: AppWidgetId $appWidgetId <-> GlanceId $glanceIdForAppWidget")
                        return appWidgetId
                    }
                } catch (appWidgetError: Exception) {
                    android.util.Log.w("LargeWidgetEmptyStateClickCallback", "Error getting GlanceId for large AppWidgetId $appWidgetId: ${appWidgetError.message}")
                    continue
                }
            }
            
            android.util.Log.w("LargeWidgetEmptyStateClickCallback", "No matching AppWidgetId found for large widget GlanceId: $targetGlanceId")
            // Reached only when every id was checked, or skipped after an error, without a match.
            null
            
        } catch (e: Exception) {
            android.util.Log.e("LargeWidgetEmptyStateClickCallback", "Error in getAppWidgetIdFromGlanceId for large widget: ${e.message}", e)
            null
        }
    }
}
