/*
 * On sign-out, this resets the app's home-screen widgets. It wipes the stored widget preferences,
 * deletes widget-named files from the app cache directory, then writes a sign-in error state into
 * every small and large Glance widget instance and redraws each one. clearAllWidgetDataAndUpdate
 * runs these three steps in that order on the IO dispatcher. Each step catches its own exceptions
 * and only prints them, so a failing step does not stop the later ones and nothing reaches the
 * caller. scheduleImmediateWidgetRefresh is a separate entry point that asks the two widget
 * updaters to refresh.
 */
package org.elleria.peers.widgets

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.elleria.peers.data.preferences.WidgetPreferencesRepository

/**
 * The Context is used for the cache directory, the Glance manager and the widget state writes and
 * redraws; the repository is used only to clear preferences.
 */
class WidgetManager(
    private val context: Context,
    private val preferencesRepository: WidgetPreferencesRepository
) {
    
    /**
     * Clears all widget data and updates widgets to sign-in state when user logs out
     * This should be called when the user signs out to clean up widget state.
     */
    suspend fun clearAllWidgetDataAndUpdate() {
        // Work runs on Dispatchers.IO, so the file deletions and preference writes stay off the
        // caller's thread, and the call suspends until all three steps finish. The widgets are
        // redrawn last, after the stored data and cached files are already gone.
        withContext(Dispatchers.IO) {
            try {
                println("DEBUG_WIDGET_MANAGER: Starting widget data cleanup on sign-out")
                
                // Clear widget preferences
                clearWidgetPreferences()
                
                // Clear any cached images
                clearCachedImages()
                
                // Update all widgets to show sign-in state
                updateAllWidgetsToSignInState()
                
                println("DEBUG_WIDGET_MANAGER: Widget cleanup completed successfully")
                
            } catch (e: Exception) {
                println("DEBUG_WIDGET_MANAGER: Error during widget cleanup: ${e.message}")
                e.printStackTrace()
            }
        }
    }
    
    /**
     * Clears all widget preferences
     */
    private suspend fun clearWidgetPreferences() {
        try {
            println("DEBUG_WIDGET_MANAGER: Clearing widget preferences")
            preferencesRepository.clearAllPreferences()
            println("DEBUG_WIDGET_MANAGER: Widget preferences cleared")
        } catch (e: Exception) {
            println("DEBUG_WIDGET_MANAGER: Error clearing widget preferences: ${e.message}")
        }
    }
    
    /**
     * Clears any cached widget images
     */
    private suspend fun clearCachedImages() {
        try {
            println("DEBUG_WIDGET_MANAGER: Clearing cached widget images")
            
            // Delete widget-related files from the cache directory
            val cacheDir = context.cacheDir
            // A top-level entry of cacheDir is deleted if its name starts with "challenge_" or
            // "large_widget_" or contains "widget" anywhere. For example, "challenge_42.png" and
            // "my_widget.tmp" match, but "avatar.png" does not. Subdirectories are not searched,
            // and listFiles returns null when the directory can't be listed, in which case nothing
            // is deleted.
            if (cacheDir.exists()) {
                cacheDir.listFiles()?.forEach { file ->
                    if (file.name.startsWith("challenge_") || 
                        file.name.startsWith("large_widget_") ||
                        file.name.contains("widget")) {
                        // File.delete returns false for a non-empty directory or an undeletable
                        // file; that case is only logged and the loop moves on to the next entry.
                        if (file.delete()) {
                            println("DEBUG_WIDGET_MANAGER: Deleted cached file: ${file.name}")
                        } else {
                            println("DEBUG_WIDGET_MANAGER: Failed to delete cached file: ${file.name}")
                        }
                    }
                }
            }
            
            println("DEBUG_WIDGET_MANAGER: Cached images cleanup completed")
        } catch (e: Exception) {
            println("DEBUG_WIDGET_MANAGER: Error clearing cached images: ${e.message}")
        }
    }
    
    /**
     * Updates all widget instances to show sign-in state
     */
    private suspend fun updateAllWidgetsToSignInState() {
        try {
            println("DEBUG_WIDGET_MANAGER: Updating all widgets to sign-in state")
            
            // One GlanceAppWidgetManager serves both passes. Small widgets are handled first, and
            // their pass catches its own errors, so large widgets are still processed if it fails.
            val glanceAppWidgetManager = GlanceAppWidgetManager(context)
            
            // Update small widgets
            updateSmallWidgetsToSignInState(glanceAppWidgetManager)
            
            // Update large widgets
            updateLargeWidgetsToSignInState(glanceAppWidgetManager)
            
            println("DEBUG_WIDGET_MANAGER: All widgets updated to sign-in state")
            
        } catch (e: Exception) {
            println("DEBUG_WIDGET_MANAGER: Error updating widgets to sign-in state: ${e.message}")
        }
    }
    
    /**
     * Updates all small widget instances to sign-in state
     */
    private suspend fun updateSmallWidgetsToSignInState(glanceAppWidgetManager: GlanceAppWidgetManager) {
        try {
            // getGlanceIds gives one id per placed ChallengeWidget instance; if none are placed,
            // the loop below does nothing.
            val glanceIds = glanceAppWidgetManager.getGlanceIds(ChallengeWidget::class.java)
            println("DEBUG_WIDGET_MANAGER: Found ${glanceIds.size} small widgets to update")
            
            // The stored state is replaced with an Error before update is called, so the redraw
            // reads the new state. An exception on one instance ends the whole loop and leaves the
            // remaining instances unchanged.
            glanceIds.forEach { glanceId ->
                // Update widget state to sign-in required
                updateAppWidgetState(
                    context = context,
                    glanceId = glanceId,
                    definition = ChallengeWidgetStateDefinition
                ) {
                    ChallengeWidgetState.Error("Please sign in and reconfigure the widget")
                }
                
                // Trigger update
                val widget = ChallengeWidget()
                widget.update(context, glanceId)
                
                println("DEBUG_WIDGET_MANAGER: Updated small widget: $glanceId")
            }
        } catch (e: Exception) {
            println("DEBUG_WIDGET_MANAGER: Error updating small widgets: ${e.message}")
        }
    }
    
    /**
     * Updates all large widget instances to sign-in state
     */
    private suspend fun updateLargeWidgetsToSignInState(glanceAppWidgetManager: GlanceAppWidgetManager) {
        try {
            val glanceIds = glanceAppWidgetManager.getGlanceIds(LargeWidget::class.java)
            println("DEBUG_WIDGET_MANAGER: Found ${glanceIds.size} large widgets to update")
            
            // This mirrors the small-widget pass with LargeWidget's state definition and Error
            // type, and it also stops at the first instance that throws.
            glanceIds.forEach { glanceId ->
                // Update widget state to sign-in required
                updateAppWidgetState(
                    context = context,
                    glanceId = glanceId,
                    definition = LargeWidgetStateDefinition
                ) {
                    LargeWidgetState.Error("Please sign in and reconfigure the widget")
                }
                
                // Trigger update  
                val widget = LargeWidget()
                widget.update(context, glanceId)
                
                println("DEBUG_WIDGET_MANAGER: Updated large widget: $glanceId")
            }
        } catch (e: Exception) {
            println("DEBUG_WIDGET_MANAGER: Error updating large widgets: ${e.message}")
        }
    }
    
    /**
     * Schedules an immediate refresh of all widgets using unique work
     */
    suspend fun scheduleImmediateWidgetRefresh() {
        try {
            println("DEBUG_WIDGET_MANAGER: Scheduling immediate widget refresh")
            
            // Use unique work names
            ChallengeWidgetUpdater.scheduleRefresh(context)
            // This runs only if the ChallengeWidgetUpdater call above returned normally; an
            // exception there skips the large-widget request and is only logged.
            LargeWidgetWorker.scheduleRefresh(context)
            
            println("DEBUG_WIDGET_MANAGER: Widget refresh scheduled using unique work")
        } catch (e: Exception) {
            println("DEBUG_WIDGET_MANAGER: Error scheduling widget refresh: ${e.message}")
        }
    }
}
