/*
 * A ViewModel that forwards screen views, button clicks, user identity, user properties and custom
 * events to AnalyticsWrapper. Only logEvent, and calls routed through it, catches exceptions. The
 * other methods let wrapper failures propagate. When the ViewModel is cleared, the wrapper is
 * released.
 */
package org.elleria.peers.ui.analytics

import androidx.lifecycle.ViewModel

class AnalyticsViewModel(private val analyticsWrapper: AnalyticsWrapper) : ViewModel() {
     fun logEvent(eventName: String, params: Map<String, Any>? = null) {
        try {
            // Spaces are replaced here too, so a direct caller gets the same event names as
            // logError.
            val nameModified = eventName.replace(" ", "_")
            analyticsWrapper.logEvent(nameModified, params)
        } catch (_: Exception) {
            // Fail safely
        }
    }
     /**
      * This goes straight to the wrapper, so the "Screen View: ..." name keeps its spaces and no
      * exception is caught.
      */
     fun logScreenView(screenName: String) {
        analyticsWrapper.trackScreenView(screenName)
    }

    fun logButtonClick(buttonName: String, properties: Map<String, String> = emptyMap()) {
        analyticsWrapper.trackButtonClick(buttonName, properties)
    }

     fun setUserProperties(properties: Map<String, Any>) {
        analyticsWrapper.setUserProperties(properties)
    }

     fun identifyUser(userId: String) {
        analyticsWrapper.identifyUser(userId)
    }

    /**
     * This behaves the same as identifyUser.
     */
    fun logUserId(userId: String) {
        analyticsWrapper.identifyUser(userId)
    }

    fun logUserAction(actionName: String, params: Map<String, Any> = emptyMap()) {
        logEvent(actionName, params)
    }

    fun trackOperationFailure(screenName: String, error: String) {
        // For example, screen "Login" with error "timeout" logs Login_operation_failed with
        // error_type=Error, error_msg=timeout and screen=Login.
        logError("${screenName}_operation_failed", Exception(error), mapOf("screen" to screenName))
    }

     fun flushAnalyticsData() {
        analyticsWrapper.flush()
    }

     override fun onCleared() {
        super.onCleared()
        // Releasing the wrapper flushes queued Mixpanel events before the ViewModel goes away.
        analyticsWrapper.release()
    }


}
