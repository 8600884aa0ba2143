/*
 * Typed Preferences keys for login, profile completion, a widget-prompt post URL, a progress
 * message count and an invite popup flag, each paired with a DEFAULT_ constant of the same value
 * type.
 */
package org.elleria.peers.data.preferences

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object PreferencesKeys {
    val IS_LOGGED_IN = booleanPreferencesKey("is_logged_in")
    val HAS_COMPLETED_PROFILE = booleanPreferencesKey("has_completed_profile")
    val WIDGET_PROMPT_SCREEN_RANDOM_POST_URL =
        stringPreferencesKey("widget_prompt_screen_random_post_url")
    /**
     * The name and the Int type together identify the stored entry, so changing either leaves
     * older values unread.
     */
    val PROGRESS_MESSAGE_COUNT = intPreferencesKey("progress_message_count")
    val HAS_SEEN_FRIEND_INVITE_POPUP = booleanPreferencesKey("has_seen_friend_invite_popup")

    // Default values
    val DEFAULT_IS_LOGGED_IN = false
    val DEFAULT_HAS_COMPLETED_PROFILE = false
    val DEFAULT_WIDGET_PROMPT_SCREEN_RANDOM_POST_URL = ""
    val DEFAULT_PROGRESS_MESSAGE_COUNT = 0
    val DEFAULT_HAS_SEEN_FRIEND_INVITE_POPUP = false
}
