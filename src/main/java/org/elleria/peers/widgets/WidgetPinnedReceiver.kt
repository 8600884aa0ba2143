package org.elleria.peers.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import org.koin.core.context.GlobalContext
import org.elleria.peers.MainActivity
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.data.repository.PeersRepository
import org.elleria.peers.ui.analytics.AnalyticsWrapper

/**
 * Broadcast receiver to handle when the widget is successfully pinned
 * Used to show a success message after widget pinning
 */
class WidgetPinnedReceiver : BroadcastReceiver() {
    // Scope for the work started from onReceive
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onReceive(context: Context, intent: Intent) {
        Log.e("WidgetPinnedReceiver", "Widget pinned event received")
        val analyticsWrapper = AnalyticsWrapper(context)
        analyticsWrapper.logEvent("widget_pinned", mapOf("source" to "home_screen"))

        // Show a toast message indicating successful pinning
        Toast.makeText(
            context,
            "Peers widget has been added to your home screen. Let's share a pic!",
            Toast.LENGTH_LONG
        ).show()

        // The system creates the receiver with no arguments, so dependencies come from the global
        // Koin container.
        val widgetPreferencesRepository: WidgetPreferencesRepository = GlobalContext.get().get()
        val peersRepository: PeersRepository = GlobalContext.get().get()
        // Get current user ID
        val currentUserId = Firebase.auth.currentUser?.uid

        // Without a signed-in user, no connections are saved and the app is not launched. The
        // toast has already been shown.
        if (currentUserId == null) {
            Log.e("WidgetPinnedReceiver", "No user is currently signed in")
            return
        }

        // Fetch user's connections and save to preferences
        coroutineScope.launch {
            // The .catch operator only handles upstream flow errors, so failures thrown inside
            // collect, such as while saving, land here.
            try {
                // This runs after onReceive has returned. Only the first list that holds connections
                // is saved (the cache may still be empty while its refresh runs), so a selection
                // configured later is not overwritten when the connections change.
                peersRepository.getUserConnectionsWithCaching(currentUserId)
                    .catch { e ->
                        if (e !is CancellationException) println("Pinned: Error loading connections: ${e.message}")
                    }
                    .filter { it.isNotEmpty() }
                    .take(1)
                    .collect { connections ->
                        // Extract connection IDs
                        val connectionIds = connections.map { connection ->
                            if (connection.user1Id == currentUserId) connection.user2Id
                            else connection.user1Id
                        }

                        // Save ALL connection IDs to widget preferences
                        Log.d(
                            "WidgetPinnedReceiver",
                            "Saved $connectionIds connection IDs to widget preferences"
                        )
                        // Every connection is selected. Each id is whichever member of the
                        // connection is not the current user.
                        widgetPreferencesRepository.saveAllPreferences(
                            selectedConnections = connectionIds,
                            showMyPosts = true
                        )
                    }
            } catch (e: Exception) {
                Log.e("WidgetPinnedReceiver", "Error saving widget preferences", e)
            }
        }

        // Launch the app
        val launchApp = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP clears
            // activities above an existing MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // This launch does not wait for the connections to be saved.
        context.startActivity(launchApp)
    }
}
