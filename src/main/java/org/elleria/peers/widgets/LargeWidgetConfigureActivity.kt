/*
 * Configures a newly placed large widget before the host adds it. The widget ID comes from the
 * launching intent, and a missing ID ends the activity at once. Otherwise a Compose screen is
 * shown, backed by a Koin-provided view model. On save, the activity returns RESULT_OK with the
 * ID, starts a background redraw of the widget, schedules its data refresh and finishes. A
 * canceled result is set before anything else, so leaving any other way keeps the result canceled.
 */
package org.elleria.peers.widgets

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.glance.appwidget.GlanceAppWidgetManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.theme.DimenTheme
import org.elleria.peers.ui.analytics.AnalyticsWrapper

class LargeWidgetConfigureActivity : ComponentActivity() {
    /**
     * Starts as the sentinel so that if no ID is ever read, the check in onCreate ends the
     * activity.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    private val TAG = "LargeWidgetConfigActivity"

    // Inject dependencies
    private val preferencesRepository: WidgetPreferencesRepository by inject()
    /**
     * Resolved lazily through Koin as an activity-scoped ViewModel, so the same instance survives
     * configuration changes.
     */
    private val viewModel: WidgetConfigViewModel by viewModel()
    private val analyticsWrapper: AnalyticsWrapper by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate called")

        // Log when this activity is launched
        analyticsWrapper.logEvent("large_widget_config_launched")

        // Set the default result to CANCELED
        setResult(RESULT_CANCELED)

        // Get the app widget ID from the intent
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // The ID becomes INVALID_APPWIDGET_ID both when the extra is absent and when the intent or
        // its extras are null.
        Log.d(TAG, "Widget ID from intent: $appWidgetId")

        // If the app widget ID is invalid, finish the activity
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "Invalid widget ID, finishing activity")
            // Finishing here keeps the RESULT_CANCELED set earlier, so the host treats widget
            // placement as canceled.
            finish()
            return
        }

        Log.d(TAG, "Setting content with Compose UI")
        // Set the content using Compose
        setContent {
            DimenTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    WidgetConfigScreen(
                        viewModel = viewModel,
                        analyticsWrapper = analyticsWrapper,
                        onSaveClicked = {
                            Log.d(TAG, "Save button clicked")

                            // Create a return intent with the widget ID
                            val resultValue = Intent().apply {
                                // The host matches the returned result to the widget through this
                                // same EXTRA_APPWIDGET_ID.
                                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                            }

                            // Set the result to OK with the widget ID
                            setResult(RESULT_OK, resultValue)

                            // Update the widget
                            CoroutineScope(Dispatchers.IO).launch {
                                // This scope is not tied to the activity, so the update continues
                                // after finish() below, which runs without waiting for it.
                                try {
                                    Log.d(TAG, "Getting GlanceId for large widget $appWidgetId")
                                    val manager = GlanceAppWidgetManager(applicationContext)
                                    // Converts the platform's integer widget ID into the GlanceId
                                    // that the widget's update call needs.
                                    val glanceId = manager.getGlanceIdBy(appWidgetId)

                                    // Force update the widget immediately
                                    Log.d(TAG, "Updating large widget with GlanceId $glanceId")
                                    val largeWidget = LargeWidget()
                                    // Redraws this one widget right away, instead of waiting for
                                    // the scheduled refresh.
                                    largeWidget.update(applicationContext, glanceId)

                                    // Schedule data refresh using the LargeWidgetUpdater
                                    Log.d(TAG, "Scheduling large widget data refresh")
                                    // Runs only if the redraw above did not throw.
                                    LargeWidgetUpdater.scheduleRefresh(applicationContext)

                                    Log.d(TAG, "Large widget data refresh scheduled successfully")
                                    Log.d(TAG, "Large widget update completed successfully")
                                } catch (e: Exception) {
                                    // Failures are only logged. The OK result is already set, so
                                    // the widget stays placed either way.
                                    Log.e(TAG, "Error updating large widget: ${e.message}", e)
                                }
                            }
                            Log.d(TAG, "Finishing activity with RESULT_OK")
                            finish()
                        }
                    )
                }
            }
        }
        // Logged before any save, since setContent only installs the UI and the save callback runs
        // later.
        Log.d(TAG, "onCreate completed")
    }
}
