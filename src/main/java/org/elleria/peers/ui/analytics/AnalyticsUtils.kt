/*
 * Shapes error details into short string parameters and sends them as an event through
 * AnalyticsViewModel.logEvent. Event names and keys are cut to 40 characters and values to 100,
 * with spaces in names and keys turned into underscores. Any exception is swallowed, so logging
 * never fails the caller.
 */
package org.elleria.peers.ui.analytics

fun createErrorParams(
    error: Throwable? = null,
    additionalParams: Map<String, Any> = emptyMap()
): Map<String, String> {
    val params = mutableMapOf<String, String>()
    try {
        // Add error info if available
        error?.let {
            // error_type is always the literal "Error", not the throwable's class name.
            params["error_type"] = "Error"
            params["error_msg"] = it.message?.take(100) ?: "No error message"
        }
        // Add additional params
        additionalParams.forEach { (key, value) ->
            params[key.take(40).replace(" ", "_")] = value.toString().take(100)
        }
    } catch (_: Exception) {
        // Fail safely
    }
    // Keys are written in order, so an extra key named error_msg overwrites the message. Two keys
    // that match in their first 40 characters keep only the later value.
    return params
}

fun AnalyticsViewModel.logError(
    eventName: String,
    error: Throwable? = null,
    additionalParams: Map<String, Any> = emptyMap()
) {
    try {
        logEvent(
            eventName = eventName.take(40).replace(" ", "_"),
            params = createErrorParams(error, additionalParams)
        )
    } catch (_: Exception) {
        // Fail safely
    }
}

/**
 * The JvmName keeps this function from clashing with the extension above, since both compile to
 * logError(AnalyticsViewModel, String, Throwable, Map).
 */
@JvmName("logErrorFor")
fun logError(
    analyticsViewModel: AnalyticsViewModel,
    eventName: String,
    error: Throwable? = null,
    additionalParams: Map<String, Any> = emptyMap()
) = analyticsViewModel.logError(eventName, error, additionalParams)
