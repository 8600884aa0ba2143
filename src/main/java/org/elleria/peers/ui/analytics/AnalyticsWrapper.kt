/*
 * Sends each event, user id and user property to both Firebase Analytics and Mixpanel. Parameter
 * maps are converted into a Bundle for Firebase and a JSONObject for Mixpanel. Both clients are
 * obtained through getInstance when the object is built. Screen views and button clicks become
 * ordinary events whose names are prefixed, and those names are not changed to underscores. flush
 * and release both push Mixpanel's queue and leave Firebase alone.
 */
package org.elleria.peers.ui.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject

class AnalyticsWrapper (private val context: Context) {

    val mixpanelToken: String = "YOUR_MIXPANEL_TOKEN"


     private val mixpanel: MixpanelAPI
    private val firebaseAnalytics: FirebaseAnalytics

    init {
        // Both clients are created in init, so every method below can assume they are ready.
        mixpanel = MixpanelAPI.getInstance(context, mixpanelToken, true)
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        mixpanel.flush()
    }

    // Log event to both Firebase and Mixpanel
    fun logEvent(eventName: String, params: Map<String, Any>? = null) {
        val firebaseBundle = createBundle(params)
        val json = createJsonObject(params)
        
        // The same name and parameters go to both services, in two forms: Firebase reads the
        // Bundle and Mixpanel reads the JSON.
        firebaseAnalytics.logEvent(eventName, firebaseBundle)
        mixpanel.track(eventName, json)
    }

    // Set user identifier in both services
    fun identifyUser(userId: String) {
        firebaseAnalytics.setUserId(userId)
        mixpanel.identify(userId)
        // The id is set on both the event stream and the people profile.
        mixpanel.people.identify(userId)
    }

    // Set user properties in both services
    fun setUserProperties(properties: Map<String, Any>) {
        val json = createJsonObject(properties)
        // Firebase receives each property as a string, while Mixpanel gets the typed values
        // through JSON.
        properties.forEach { (key, value) ->
            firebaseAnalytics.setUserProperty(key, value.toString())
        }
        mixpanel.people.set(json)
    }

    // Flush in Mixpanel
    fun flush() {
        mixpanel.flush()
    }

    fun release() {
        // This only flushes; neither client is shut down.
        mixpanel.flush()
    }

    fun trackScreenView(screenName: String) {
        logEvent("Screen View: $screenName", mapOf("screen_name" to screenName))
    }

    fun trackButtonClick(buttonName: String, properties: Map<String, String>) {
        // A Map<String, String> fits the Map<String, Any>? parameter because Kotlin's Map is
        // covariant in its values.
        logEvent("Button Clicked: $buttonName", properties)
    }

    // Helper to convert Map to Firebase Bundle
    private fun createBundle(params: Map<String, Any>?): Bundle {
        val bundle = Bundle()
        // A null map yields an empty Bundle. Other types are stored as text, so Boolean true
        // becomes the string "true", and a Float is stored as text too.
        params?.forEach { (key, value) ->
            when (value) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }

    // Helper to convert Map to JSONObject
    private fun createJsonObject(params: Map<String, Any>?): JSONObject {
        val json = JSONObject()
        // A null map yields an empty object. Values are handed to JSONObject.put as they are.
        params?.forEach { (key, value) ->
            json.put(key, value)
        }
        return json
    }
}
