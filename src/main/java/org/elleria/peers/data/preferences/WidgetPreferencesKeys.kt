/*
 * Typed keys for widget settings: the selected connections are held in one string entry, and only
 * the show-my-posts flag has a default, false.
 */
package org.elleria.peers.data.preferences

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object WidgetPreferencesKeys {
    val SELECTED_CONNECTIONS = stringPreferencesKey("selected_connections")
    val SHOW_MY_POSTS = booleanPreferencesKey("show_my_posts")

    // Default values
    val DEFAULT_SHOW_MY_POSTS = false
}
