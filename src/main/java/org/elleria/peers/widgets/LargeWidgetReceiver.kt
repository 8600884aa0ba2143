/*
 * Receives the platform's widget broadcasts for the large widget and turns them into scheduling
 * calls on LargeWidgetUpdater and WorkManager. onUpdate and onDeleted each launch a coroutine on
 * Dispatchers.IO to read the current LargeWidget Glance ids. onUpdate starts a cycle for each
 * widget when the Glance id count equals the ids in the broadcast, and falls back to a global
 * refresh otherwise. onDeleted cancels and then reschedules the cycles of the widgets that remain.
 * onDisabled cancels the unique work named large_widget_refresh_all and all work tagged with the
 * worker's class name. Each override calls super first, so Glance's own handling runs before any
 * scheduling.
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

/**
 * Widget receiver that handles Android widget lifecycle events
 */
class LargeWidgetReceiver : GlanceAppWidgetReceiver() {
    
    /**
     * Glance renders this widget for the provider. The lookups below use LargeWidget::class.java
     * to find this provider's Glance ids.
     */
    override val glanceAppWidget: GlanceAppWidget = LargeWidget()
        
    /**
     * Called when the first instance of this provider is added, so there are no per-widget ids to
     * work with yet and a global refresh is scheduled.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d("LargeWidgetReceiver", "Large widget provider enabled - scheduling refresh for ALL large widgets")
        
        // Use global refresh for widget enabling
        LargeWidgetUpdater.scheduleRefresh(context)
    }
    
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The super call lets GlanceAppWidgetReceiver handle the update for the Glance content
        // before the extra scheduling below.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Log.d("LargeWidgetReceiver", "Large widget update called for ${appWidgetIds.size} widgets: ${appWidgetIds.contentToString()}")
        
        // Use CoroutineScope to properly get GlanceIds and start individual cycles
        CoroutineScope(Dispatchers.IO).launch {
            // The scope is created on the spot and not stored, so onUpdate returns without waiting
            // for this work. Any exception inside falls back to a global refresh.
            try {
                // Get GlanceIds of all large widgets
                val glanceAppWidgetManager = GlanceAppWidgetManager(context)
                // This reads every LargeWidget Glance id, not only those named in appWidgetIds.
                val glanceIds = glanceAppWidgetManager.getGlanceIds(LargeWidget::class.java)
                
                Log.d("LargeWidgetReceiver", "Found ${glanceIds.size} large Glance widgets")
                
                // For example, a broadcast for 1 id while 3 widgets exist gives 3 != 1, so a
                // global refresh runs. A broadcast for 2 ids with 2 widgets starts one cycle per
                // Glance id. If no Glance ids come back, a global refresh runs as well.
                if (glanceIds.isNotEmpty()) {
                    // On a count mismatch, refresh all widgets
                    if (glanceIds.size != appWidgetIds.size) {
                        Log.d("LargeWidgetReceiver", "Large widget count mismatch (${glanceIds.size} vs ${appWidgetIds.size}), scheduling global refresh")
                        LargeWidgetUpdater.scheduleRefresh(context)
                    } else {
                        // Start individual cycles for each widget
                        Log.d("LargeWidgetReceiver", "Large widget count matches, starting individual cycles")
                        // When the counts match, the loop uses the Glance ids and ignores the
                        // broadcast's own int ids.
                        for (glanceId in glanceIds) {
                            Log.d("LargeWidgetReceiver", "Starting cycle for large widget: $glanceId")
                            LargeWidgetUpdater.scheduleCycleForWidget(context, glanceId)
                        }
                    }
                } else {
                    Log.d("LargeWidgetReceiver", "No large Glance widgets found, scheduling global refresh")
                    LargeWidgetUpdater.scheduleRefresh(context)
                }
            } catch (e: Exception) {
                Log.e("LargeWidgetReceiver", "Error in onUpdate: ${e.message}", e)
                // Fallback to global refresh
                LargeWidgetUpdater.scheduleRefresh(context)
            }
        }
    }
    
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        Log.d("LargeWidgetReceiver", "Large widgets deleted: ${appWidgetIds.contentToString()}")
        
        // Restart cycles for remaining widgets
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Get remaining large widgets
                val glanceAppWidgetManager = GlanceAppWidgetManager(context)
                // Queried after super.onDeleted, so the count reflects the state as Glance reports
                // it at that point.
                val remainingGlanceIds = glanceAppWidgetManager.getGlanceIds(LargeWidget::class.java)
                
                Log.d("LargeWidgetReceiver", "Remaining large widgets after deletion: ${remainingGlanceIds.size}")
                
                if (remainingGlanceIds.isNotEmpty()) {
                    // Restart cycles for remaining widgets to ensure they continue updating
                    Log.d("LargeWidgetReceiver", "Restarting cycles for remaining ${remainingGlanceIds.size} large widgets")
                    for (glanceId in remainingGlanceIds) {
                        // For each remaining widget, the cycle is cancelled and then scheduled
                        // again, in that order.
                        LargeWidgetUpdater.cancelCycleForWidget(context, glanceId)
                        LargeWidgetUpdater.scheduleCycleForWidget(context, glanceId)
                    }
                } else {
                    Log.d("LargeWidgetReceiver", "No large widgets remaining, no cycles to restart")
                }
            } catch (e: Exception) {
                // Unlike onUpdate, a failure here is only logged. No fallback refresh is
                // scheduled.
                Log.e("LargeWidgetReceiver", "Error in onDeleted: ${e.message}", e)
            }
        }
    }
    
    /**
     * Called when the last instance of this provider is removed, so all outstanding large widget
     * work is dropped.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d("LargeWidgetReceiver", "Large widget provider disabled - cancelling all large widget work")
        
        // Cancel all periodic work when widget is completely disabled
        try {
            val workManager = WorkManager.getInstance(context)
            // This name, and the tag on the next line, must match what the enqueued work actually
            // uses, or that work keeps running.
            workManager.cancelUniqueWork("large_widget_refresh_all")
            // WorkRequest builders add the worker's fully qualified class name as a tag, so this
            // catches the per-widget work that carries it.
            workManager.cancelAllWorkByTag("org.elleria.peers.widgets.LargeWidgetWorker")
            Log.d("LargeWidgetReceiver", "All large widget work cancelled")
        } catch (e: Exception) {
            Log.e("LargeWidgetReceiver", "Error cancelling large widget work: ${e.message}", e)
        }
    }
}
