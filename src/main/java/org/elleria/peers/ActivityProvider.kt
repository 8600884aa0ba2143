package org.elleria.peers

import android.app.Activity

/**
 * The running MainActivity, set in its onCreate and cleared in onDestroy.
 */
object ActivityProvider {
    var activity: Activity? = null

    fun clearActivity() {
        activity = null
    }
}
