package org.elleria.peers.widgets

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.glance.appwidget.GlanceAppWidgetManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.theme.DimenTheme
import org.elleria.peers.ui.analytics.AnalyticsWrapper

/**
 * Configuration screen the widget host opens when a widget is placed. The result starts as
 * RESULT_CANCELED, so leaving without saving makes the host drop the widget. Only Save sets
 * RESULT_OK with the same widget ID.
 */
class ChallengeWidgetConfigureActivity : ComponentActivity() {
    val TAG = "WidgetConfigActivity"
    private val preferencesRepository: WidgetPreferencesRepository by inject()
    internal val viewModel: WidgetConfigViewModel by viewModel()
    internal val analyticsWrapper: AnalyticsWrapper by inject()
    /**
     * Stays 0 until onCreate reads it from the launching intent.
     */
    var appWidgetId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        Log.d(TAG, "onCreate called")
        
        // Log analytics event for widget configuration launch
        analyticsWrapper.logEvent("small_widget_config_launched")
        
        // Set result to CANCELED by default
        setResult(RESULT_CANCELED)
        
        // Extract the widget ID from the intent
        val intent = intent
        // A missing intent, missing extras or missing key all resolve to INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        
        Log.d(TAG, "Widget ID from intent: $appWidgetId")

        // If the intent doesn't contain a valid widget ID, finish the activity
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "Invalid widget ID, finishing activity")
            finish()
            return
        }

        Log.d(TAG, "Setting content with Compose UI")
            
        setContent {

            DimenTheme {
                WidgetConfigScreen(
                    viewModel = viewModel,
                    analyticsWrapper = analyticsWrapper,
                    onSaveClicked = {
                        Log.d(TAG, "Save button clicked")
                        
                        // Create the result intent
                        val resultValue = Intent()
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                        setResult(RESULT_OK, resultValue)
                        
                        // Launch a coroutine to update the widget
                        CoroutineScope(Dispatchers.IO).launch {
                            // This scope is not tied to the activity, so the update keeps running
                            // after finish() below. Any failure here is only logged, and the
                            // RESULT_OK already set is not reverted.
                            try {
                                Log.d(TAG, "Getting GlanceId for widget $appWidgetId")
                                val glanceId = GlanceAppWidgetManager(applicationContext).getGlanceIdBy(appWidgetId)
                                Log.d(TAG, "Updating widget with GlanceId $glanceId")
                                ChallengeWidget().update(applicationContext, glanceId)
                                
                                // Schedule data refresh as well
                                Log.d(TAG, "Scheduling widget data refresh")
                                // Reached only if getting the GlanceId and the Glance update did
                                // not throw.
                                ChallengeWidgetUpdater.scheduleRefresh(applicationContext)
                                Log.d(TAG, "Widget data refresh scheduled successfully")
                                Log.d(TAG, "Widget update completed successfully")
                            } catch (e: Exception) {
                                Log.e(TAG, "Error updating widget: ${e.message}", e)
                            }
                        }
                        
                        // Finish the activity
                        Log.d(TAG, "Finishing activity with RESULT_OK")
                        finish()
                    }
                )
            }
        }
        
        Log.d(TAG, "onCreate completed")
    }
}
