/*
 * Lets the user set up a home-screen widget that the launcher is adding. The activity reads the
 * widget id from its launch intent and shows a Compose screen driven by a view model's UI state.
 * On save it returns RESULT_OK with that id, redraws the Glance widget and schedules a data
 * refresh on a background coroutine. The screen shows a splash while loading. Otherwise it shows a
 * scrolling header with a save button pinned to the bottom. The connection row composable shows
 * one username with a checkbox and reports each tap to its caller.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.stringResource
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.ui.common.SplashScreen
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.save
import peers.composeapp.generated.resources.select_connections_widget

/**
 * Configuration activity started by the widget host. onCreate sets appWidgetId, and the save
 * callback reads it later, so the id must be valid before any content is shown.
 */
class ChallengeWidgetConfigureActivity : ComponentActivity() {
    /**
     * Tag shared by every Log call in this activity.
     */
    val TAG = "WidgetConfigActivity"
    private val preferencesRepository: WidgetPreferencesRepository by inject()
    internal val viewModel: WidgetConfigViewModel by viewModel()
    internal val analyticsWrapper: AnalyticsWrapper by inject()
    /**
     * Holds 0 until onCreate overwrites it. The save lambda reads this field when clicked, not
     * when the lambda is created.
     */
    var appWidgetId: Int = 0

    /**
     * Steps run in a fixed order: analytics, then a default cancelled result, then id validation,
     * then UI. Only a valid id reaches setContent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        Log.d(TAG, "onCreate called")
        
        // Log analytics event for widget configuration launch
        analyticsWrapper.logEvent("small_widget_config_launched")
        
        // Set result to CANCELED by default
        setResult(RESULT_CANCELED)
        
        // Extract the widget ID from the intent
        val intent = intent
        // The Elvis fallback covers a null intent or null extras, and getInt's default covers a
        // missing key. For example, an intent with no extras gives INVALID_APPWIDGET_ID, and the
        // activity finishes below.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        
        Log.d(TAG, "Widget ID from intent: $appWidgetId")

        // If the intent doesn't contain a valid widget ID, finish the activity
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "Invalid widget ID, finishing activity")
            // The cancelled result set above is what the host receives on this path. The return
            // keeps setContent from running with a bad id.
            finish()
            return
        }

        Log.d(TAG, "Setting content with Compose UI")
            
        // The UI is reached only when appWidgetId holds a real widget id.
        setContent {

            DimenTheme {
                // onSaveClicked sets RESULT_OK with the id before finish(), so the host sees a
                // confirmed configuration. The coroutine is launched in its own scope with
                // applicationContext, so its work is not tied to this activity's lifetime.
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
                            // Any exception from the id lookup, the redraw or the scheduling is
                            // logged here and goes no further. The OK result and finish() are not
                            // affected, because launch returns at once.
                            try {
                                Log.d(TAG, "Getting GlanceId for widget $appWidgetId")
                                // Converts the platform's integer widget id into the GlanceId that
                                // update() needs.
                                val glanceId = GlanceAppWidgetManager(applicationContext).getGlanceIdBy(appWidgetId)
                                Log.d(TAG, "Updating widget with GlanceId $glanceId")
                                // Redraws only the widget instance identified by glanceId, using a
                                // fresh ChallengeWidget object.
                                ChallengeWidget().update(applicationContext, glanceId)
                                
                                // Schedule data refresh as well
                                Log.d(TAG, "Scheduling widget data refresh")
                                // Reached only if the lookup and redraw above did not throw.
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
        
        // Logged only on the valid-id path, because the invalid path returns early.
        Log.d(TAG, "onCreate completed")
    }
}

/**
 * Recomposes on every uiState emission. While isLoading is true only the splash is drawn, so the
 * save button cannot be pressed until loading ends.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WidgetConfigScreen(
    viewModel: WidgetConfigViewModel,
    analyticsWrapper: AnalyticsWrapper,
    onSaveClicked: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    if (uiState.isLoading) {
        SplashScreen {}
    } else {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                CenterAlignedTopAppBar(
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = primaryGreen,
                        titleContentColor = primaryBlack,
                    ),
                    title = {
                        Text(
                            stringResource(Res.string.select_connections_widget),
                            fontWeight = FontWeight.Bold
                        )
                    },
                )
            },
            containerColor = primaryBlack,
            content = { paddingValues ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .padding(LocalAppDimens.current.pad16),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The list and the button share one Box. The button is drawn over the bottom
                    // of the list rather than below it.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        item {
                            // The header gets the whole UI state plus the view model and
                            // analytics, so it can show and change the selection.
                            WidgetConfigHeader(
                                uiState = uiState,
                                viewModel = viewModel,
                                analyticsWrapper = analyticsWrapper
                            )
                        }

                        // Keeps the last entries clear of the save button
                        item {
                            // Uses the same dimension as the save button's height, so the list can
                            // scroll exactly one button height past its last entry.
                            Spacer(modifier = Modifier.height(LocalAppDimens.current.commentTF50))
                        }
                    }

                    // Click order is: log the event, call saveAndReturn on the view model, then
                    // let the activity set its result and finish. The button is always enabled.
                    Button(
                        onClick = {
                            analyticsWrapper.logEvent("widget_config_save")
                            viewModel.saveAndReturn()
                            onSaveClicked()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.BottomCenter)
                            .height(LocalAppDimens.current.commentTF50),
                        enabled = true,
                        shape = RoundedCornerShape(topStart = 10.dp, topEnd = 0.dp, bottomEnd = 10.dp, bottomStart = 0.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = primaryGreen
                        ),
                        content = {
                            Text(
                                stringResource(Res.string.save),
                                fontWeight = FontWeight.Bold,
                                color = primaryBlack
                            )
                        }
                    )
                }
            }
        )
    }
}

/**
 * Stateless row. The caller supplies isChecked and must change it in response to onToggle, or the
 * checkbox will not visibly change.
 */
@Composable
fun ConnectionItem(
    connection: WidgetFriend,
    isChecked: Boolean,
    onToggle: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = LocalAppDimens.current.small1),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f lets the username take all the width left over, which keeps the checkbox at
        // the row's right edge. For example, "amy" is shown as "@amy".
        Text(
            text = "@${connection.username}",
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
        )
        Checkbox(
            checked = isChecked,
            onCheckedChange = { onToggle() },
            colors = CheckboxDefaults.colors(
                checkedColor = primaryGreen,
                uncheckedColor = Color.White,
                checkmarkColor = primaryBlack
            )
        )
    }
}
