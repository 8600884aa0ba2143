package org.elleria.peers.service

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import org.elleria.peers.androidUtils.ActivityManager

/**
 * Sends a text message to one sharing app with ACTION_SEND, started from the current activity
 * when there is one, else from the application context as a new task.
 */
class SocialMediaSharingUtil(
    private val context: Context,
    private val activityManager: ActivityManager
) {
    fun shareToWhatsApp(message: String) = share("com.whatsapp", message)

    fun shareToFacebook(message: String) = share("com.facebook.katana", message)

    fun shareToInstagram(message: String) = share("com.instagram.android", message)

    fun shareToSnapchat(message: String) = share("com.snapchat.android", message)

    private fun share(packageName: String, message: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
            setPackage(packageName)
        }
        val activity = activityManager.getCurrentActivity()
        try {
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (e: ActivityNotFoundException) {
            println("Sharing app not installed: $packageName")
        }
    }
}
