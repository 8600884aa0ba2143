package org.elleria.peers.service

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.elleria.peers.ActivityProvider
import org.elleria.peers.MainActivity

object NotificationPermissionHelper {

    /**
     * null means never checked. It becomes true or false after the first check or after
     * notifyPermissionChanged.
     */
    private val _isPermissionGranted = MutableStateFlow<Boolean?>(null)
    val isPermissionGranted: StateFlow<Boolean?> = _isPermissionGranted.asStateFlow()

    /**
     * This is a plain list, and removal needs the same lambda instance that was added.
     */
    private val permissionListeners = mutableListOf<(Boolean) -> Unit>()

    /**
     * Controlla lo stato dei permessi senza richiederli.
     */
    fun isNotificationPermissionGranted(): Boolean {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so the result is always
        // true there.
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val activity = ActivityProvider.activity
            if (activity == null) {
                println("DEBUG_NOTIFICATION: Activity not available, returning cached state: ${_isPermissionGranted.value}")
                // With no activity this returns the cached value, or false if never checked, and
                // leaves the cache unchanged.
                return _isPermissionGranted.value ?: false
            }
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true // I permessi non sono necessari su versioni < 13
        }

        // Aggiorna lo stato in cache
        _isPermissionGranted.value = granted
        println("DEBUG_NOTIFICATION: Permission check result: $granted")
        return granted
    }

    /**
     * Richiede i permessi di notifica all'utente.
     * Utilizza l'ActivityResultLauncher di MainActivity.
     */
    fun requestNotificationPermission(): Boolean {
        // This returns false with no request made when there is no activity or it is not
        // MainActivity.
        val activity = ActivityProvider.activity ?: run {
            println("DEBUG_NOTIFICATION: Cannot request permission, activity is null or not MainActivity.")
            return false
        }

        if (activity !is MainActivity) {
             println("DEBUG_NOTIFICATION: Cannot request permission, activity is null or not MainActivity.")
             return false
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            println("DEBUG_NOTIFICATION: Requesting permission via MainActivity launcher.")
            // The return value only means a request was started, not that it was granted.
            activity.requestNotificationPermission()
            // Return true optimistically.
            return true
        } else {
            // Se non è necessario alcun permesso, consideriamolo già concesso.
            return true
        }
    }

    /**
     * Apre le impostazioni di sistema specifiche per le notifiche dell'app.
     * Utilizza l'intent ACTION_APP_NOTIFICATION_SETTINGS.
     */
    fun openAppNotificationSettings() {
        println("DEBUG_NOTIFICATION: openAppNotificationSettings() called")
        
        // With no activity this does nothing.
        val activity = ActivityProvider.activity ?: return

        // ACTION_APP_NOTIFICATION_SETTINGS exists from API 26. Older versions open the app details
        // screen.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            }
        } else {
            // Fallback per versioni precedenti ad Oreo, apre le info generali dell'app
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${activity.packageName}")
            }
        }
        activity.startActivity(intent)
    }

    /**
     * Aggiunge un listener per ricevere notifiche sui cambiamenti di stato dei permessi
     */
    fun addPermissionListener(listener: (Boolean) -> Unit) {
        println("DEBUG_NOTIFICATION: addPermissionListener() called")
        // The listener is called immediately. If nothing is cached, a fresh check runs and its
        // result is cached.
        permissionListeners.add(listener)
        
        // Notifica immediatamente il nuovo listener con lo stato attuale
        val currentState = _isPermissionGranted.value
        if (currentState != null) {
            println("DEBUG_NOTIFICATION: Notifying new listener with cached status: $currentState")
            listener(currentState)
        } else {
            println("DEBUG_NOTIFICATION: No cached state, performing fresh permission check")
            listener(isNotificationPermissionGranted())
        }
    }

    /**
     * Rimuove un listener dalla lista
     */
    fun removePermissionListener(listener: (Boolean) -> Unit) {
        println("DEBUG_NOTIFICATION: removePermissionListener() called")
        permissionListeners.remove(listener)
    }

    /**
     * Inizializza lo stato dei permessi al primo avvio.
     */
    fun initializePermissionState() {
        println("DEBUG_NOTIFICATION: Initializing permission state")
        // This fills the cached state. The returned value is only logged.
        val currentState = isNotificationPermissionGranted()
        println("DEBUG_NOTIFICATION: Initial permission state: $currentState")
    }

    /**
     * Callback per i cambiamenti dello stato dei permessi.
     * Notifica tutti i listener registrati e aggiorna lo stato interno.
     */
    fun notifyPermissionChanged(granted: Boolean) {
        println("DEBUG_NOTIFICATION: notifyPermissionChanged() called with status: $granted, listeners count: ${permissionListeners.size}")
        // The state is set before listeners run, so a listener reading isPermissionGranted sees
        // the new value.
        _isPermissionGranted.value = granted
        permissionListeners.forEach { listener ->
            listener(granted)
        }
    }

}
