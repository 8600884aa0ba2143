/*
 * Checks for and requests the app's home-screen widgets through AppWidgetManager, using the
 * application context obtained from Koin.
 */
package org.elleria.peers.service

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.koin.core.context.GlobalContext
import org.elleria.peers.widgets.LargeWidgetReceiver
import org.elleria.peers.widgets.WidgetPinnedReceiver
import org.elleria.peers.widgets.WidgetReceiver

object WidgetUtil {
    /**
     * Resolved from Koin on every access, so Koin must be started before any call.
     */
    private val context: Context
        get() = GlobalContext.get().get()

    /**
     * True when the home screen holds at least one small or large Peers widget.
     */
    fun isWidgetOnHomeScreen(): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Stops at the first receiver that has at least one placed widget id.
        return listOf(WidgetReceiver::class.java, LargeWidgetReceiver::class.java).any { receiver ->
            appWidgetManager.getAppWidgetIds(ComponentName(context, receiver)).isNotEmpty()
        }
    }

    /**
     * Asks the launcher to pin the small widget; WidgetPinnedReceiver hears when it is placed.
     */
    fun navigateToAddWidget() {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        if (!appWidgetManager.isRequestPinAppWidgetSupported) {
            println("DEBUG_WIDGET: Pinning widgets is not supported by this launcher")
            return
        }
        // Request code 0 together with FLAG_UPDATE_CURRENT reuses one callback across calls, and
        // FLAG_MUTABLE lets the system add the new widget's extras when it fires
        // WidgetPinnedReceiver.
        val callback = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, WidgetPinnedReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        // The null bundle sends no extras; this only asks the launcher, and the callback fires
        // only if the widget is actually placed.
        appWidgetManager.requestPinAppWidget(ComponentName(context, WidgetReceiver::class.java), null, callback)
    }
}
