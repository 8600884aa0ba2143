/*
 * Holds a weak reference to the current activity, so other code can reach it without keeping it
 * alive.
 */
package org.elleria.peers.androidUtils

import android.app.Activity

import java.lang.ref.WeakReference

object ActivityManager {
    private var activityReference: WeakReference<Activity>? = null

    fun setCurrentActivity(activity: Activity) {
        activityReference = WeakReference(activity)
    }

    fun getCurrentActivity(): Activity? {
        // This is null after clearing, or once the activity has been garbage collected.
        return activityReference?.get()
    }

    fun clearCurrentActivity() {
        activityReference = null
    }
}
