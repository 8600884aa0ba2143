/*
 * Glance action callback that runs when a refresh action fires: it logs a widget_refreshed
 * analytics event, then asks ChallengeWidgetUpdater to schedule a refresh rather than redrawing
 * the widget itself.
 */
package org.elleria.peers.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import org.elleria.peers.ui.analytics.AnalyticsWrapper

class RefreshWidgetCallback : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        // Track refresh event
        val analytics = AnalyticsWrapper(context)
        // The glance id goes into the event as a string so that logs can tell separate widget
        // instances apart.
        analytics.logEvent("widget_refreshed", mapOf(
            "widget_type" to "challenge_widget",
            "glance_id" to glanceId.toString()
        ))

        // Refresh the widget data when the refresh action is triggered
        ChallengeWidgetUpdater.scheduleRefresh(context)
    }
}
