package org.elleria.peers.firebase.messaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.elleria.peers.MainActivity
import org.elleria.peers.R
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.widgets.ChallengeWidgetUpdater
import org.elleria.peers.widgets.WidgetManagerInterface

class FCMService : FirebaseMessagingService(), KoinComponent {


    companion object {
        private const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "peers_notifications"
        const val CHANNEL_NAME = "Peers Notifications"
        const val KEY_USER_ID = "current_user_id"

        // Function to create the notification channel
        fun createNotificationChannel(context: Context) {
            // Channels exist only from API 26. Calling this again with the same ID does not create
            // a duplicate channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
                    description = "Channel for Peers app notifications"
                    enableLights(true)
                }

                val notificationManager = context.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }

        // Save the current user ID to SharedPreferences
        fun saveCurrentUserId(context: Context, userId: String) {
            // apply() writes asynchronously, so a read right after this may come before the write
            // reaches disk.
            context.getSharedPreferences("peers_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_USER_ID, userId)
                .apply()
        }

        // Clear the current user ID from SharedPreferences (for logout)
        fun clearCurrentUserId(context: Context) {
            context.getSharedPreferences("peers_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_USER_ID)
                .apply()
        }
    }

    /**
     * This uses the same file name as the companion helpers, so it sees the KEY_USER_ID they
     * write.
     */
    private val sharedPreferences by lazy {
        applicationContext.getSharedPreferences("peers_prefs", Context.MODE_PRIVATE)
    }

    // Lazily obtained NotificationManager
    private val notificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    // Inject WidgetPreferencesRepository for handling invite_accepted notifications
    private val widgetPreferencesRepository: WidgetPreferencesRepository by inject()

    // Inject WidgetManagerInterface for scheduling widget refresh
    private val widgetManager: WidgetManagerInterface by inject()

    override fun onCreate() {
        super.onCreate()

        // Create notification channel
        createNotificationChannel(this)
    }

    // Called when a new token is generated
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is only logged here.
        println("FCM New Token: $token")
    }

    // Called when a message is received
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        println("FCM Message received from: ${remoteMessage.from}")

        // Schedule a widget refresh
        ChallengeWidgetUpdater.scheduleRefresh(applicationContext)

        // Get notification payload
        remoteMessage.notification?.let {
            it.title
            it.body
        }

        // Get data payload
        if (remoteMessage.data.isNotEmpty()) {
            println("FCM Message data: ${remoteMessage.data}")

            val messageData = remoteMessage.data

            // Check if this is an invite_accepted notification
            if (messageData["type"] == "invite_accepted") {
                handleInviteAcceptedNotification(messageData)
            }

            // Show notification
            showNotification(messageData)
        }
    }

    /**
     * Handle invite_accepted notification by adding the accepter to inviter's selected_connections
     *
     * @param messageData The FCM message data containing senderId (accepter's UID)
     */
    private fun handleInviteAcceptedNotification(messageData: Map<String, String>) {
        println("DEBUG_FCM_INVITE: ========== Handling invite_accepted notification ==========")

        try {
            val accepterId = messageData["senderId"] // In invite_accepted, senderId is the user who accepted

            println("DEBUG_FCM_INVITE: senderId (invite accepter): $accepterId")

            // An empty senderId is treated the same as a missing one.
            if (accepterId.isNullOrEmpty()) {
                println("DEBUG_FCM_INVITE: ❌ No senderId in notification data")
                return
            }

            // Get current user ID (the person who sent the invite)
            val currentUserId = Firebase.auth.currentUser?.uid
            println("DEBUG_FCM_INVITE: currentUserId (invite sender): $currentUserId")

            // currentUserId is only checked and logged. The repository call receives just the
            // accepter ID.
            if (currentUserId == null) {
                println("DEBUG_FCM_INVITE: ❌ Current user not authenticated")
                return
            }

            // Add accepter to current user's selected_connections on an IO coroutine
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    println("DEBUG_FCM_INVITE: Adding accepter $accepterId to inviter's ($currentUserId) widget preferences...")

                    val success = widgetPreferencesRepository.addConnectionToSelected(accepterId)

                    // False covers both an accepter who is already present and a failed add. In
                    // either case the widget is not refreshed.
                    if (success) {
                        println("DEBUG_FCM_INVITE: ✅ Successfully added accepter to widget preferences")
                        // Schedule immediate widget refresh
                        try {
                            widgetManager.scheduleImmediateWidgetRefresh()
                            println("DEBUG_FCM_INVITE: ✅ Widget refresh scheduled successfully")
                        } catch (e: Exception) {
                            println("DEBUG_FCM_INVITE: ❌ Failed to schedule widget refresh: ${e.message}")
                        }
                    } else {
                        println("DEBUG_FCM_INVITE: ⚠️ Accepter already in widget preferences or failed to add")
                    }
                } catch (e: Exception) {
                    println("DEBUG_FCM_INVITE: ❌ Exception adding accepter to widget preferences: ${e.message}")
                    e.printStackTrace()
                }
            }

        } catch (e: Exception) {
            println("DEBUG_FCM_INVITE: ❌ Exception in handleInviteAcceptedNotification: ${e.message}")
            e.printStackTrace()
        }

        println("DEBUG_FCM_INVITE: ============================================================")
    }

    // Show notification based on data received
    private fun showNotification(messageData: Map<String, String>) {
        // Get notification data
        val title = messageData["title"] ?: "You have a received a new photo"
        val body = messageData["body"] ?: "Check Peers Widget!"
        // A missing type falls back to "invite_accepted", which matches no branch below, so no
        // post extras are added.
        val type = messageData["type"] ?: "invite_accepted" // Default type

        // Create notification channel for Android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channelId = "peers_notifications"

            // Check if channel exists and create if it doesn't
            if (notificationManager.getNotificationChannel(channelId) == null) {
                createNotificationChannel(this)
            }
        }

        // Create intent with extras to be passed to Activity
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK drops the app's existing task, so a tap always
            // starts MainActivity fresh with these extras.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("from_notification", true)

            // Add any data we need to pass to the activity
            when (type) {
                "commented", "post_shared", "reacted" -> {
                    val postId = messageData["postId"]
                    val authorUserName = messageData["ownerName"]
                    val imageUrl = messageData["imageUrl"]

                    // All three values must be present and non-empty. Otherwise no post extras are
                    // set, and the activity only receives from_notification.
                    if (!postId.isNullOrEmpty() && !authorUserName.isNullOrEmpty() && !imageUrl.isNullOrEmpty()) {
                        putExtra("POST_ID", postId)
                        putExtra("IMAGE_URL", imageUrl)
                        putExtra("USERNAME", authorUserName)
                    }
                }
            }
        }

        // Request code 0 and FLAG_UPDATE_CURRENT mean every notification shares one PendingIntent,
        // and the newest message's extras replace the older ones. FLAG_IMMUTABLE is needed because
        // Android 12 and later require a mutability flag.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Load a larger bitmap for large icon
        val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.peer_logo) // logo

        // Build notification
        val notificationBuilder = NotificationCompat.Builder(this, "peers_notifications")
            .setSmallIcon(R.drawable.peer_noti)
            .setLargeIcon(largeIcon) // Set the large icon
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // Show notification
        val notificationManager = getSystemService(
            NOTIFICATION_SERVICE
        ) as NotificationManager
        // The ID is always 1, so each new notification replaces the one before it.
        notificationManager.notify(1, notificationBuilder.build())
    }
}
