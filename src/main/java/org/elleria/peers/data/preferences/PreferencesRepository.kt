/*
 * Keeps a small set of app flags and values in a Jetpack DataStore of preferences, exposes each
 * one as a Flow, and writes them through edit transactions. Each observable property maps the
 * store's data stream to one key and substitutes the PreferencesKeys default when that key is
 * absent. One-shot getters take the first snapshot of that stream and fall back to the same
 * defaults if reading throws. Writers group related keys into a single edit so they are committed
 * together, and the clear methods reset the login, profile and widget URL keys in one transaction.
 */
package org.elleria.peers.data.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Holds no state of its own; every value lives in the injected DataStore, so several instances
 * over the same store see the same data.
 */
class PreferencesRepository(private val dataStore: DataStore<Preferences>) {

    /**
     * Emits the current stored value when collected and again after each committed edit; a missing
     * key yields DEFAULT_IS_LOGGED_IN rather than null.
     */
    val isLoggedIn: Flow<Boolean> = dataStore.data
        .map { preferences ->
            preferences[PreferencesKeys.IS_LOGGED_IN] ?: PreferencesKeys.DEFAULT_IS_LOGGED_IN
        }

    val hasCompletedProfile: Flow<Boolean> = dataStore.data
        .map { preferences ->
            preferences[PreferencesKeys.HAS_COMPLETED_PROFILE] ?: PreferencesKeys.DEFAULT_HAS_COMPLETED_PROFILE
        }

    /**
     * Like the other flows, this re-emits whenever any key in the store changes, not only this
     * one, so collectors may receive repeated equal values.
     */
    val widgetPromptScreenRandomPostUrl: Flow<String> = dataStore.data
        .map { preferences ->
            preferences[PreferencesKeys.WIDGET_PROMPT_SCREEN_RANDOM_POST_URL] ?: PreferencesKeys.DEFAULT_WIDGET_PROMPT_SCREEN_RANDOM_POST_URL
        }

    val progressMessageCount: Flow<Int> = dataStore.data
        .map { preferences ->
            preferences[PreferencesKeys.PROGRESS_MESSAGE_COUNT] ?: PreferencesKeys.DEFAULT_PROGRESS_MESSAGE_COUNT
        }

    val hasSeenFriendInvitePopup: Flow<Boolean> = dataStore.data
        .map { preferences ->
            preferences[PreferencesKeys.HAS_SEEN_FRIEND_INVITE_POPUP] ?: PreferencesKeys.DEFAULT_HAS_SEEN_FRIEND_INVITE_POPUP
        }

    suspend fun saveLoginStatus(isLoggedIn: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.IS_LOGGED_IN] = isLoggedIn
        }
    }

    suspend fun saveProfileCompletionStatus(hasCompleted: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.HAS_COMPLETED_PROFILE] = hasCompleted
        }
    }

    /**
     * Atomic operation to save both authentication status and profile completion status.
     */
    suspend fun saveAuthState(isLoggedIn: Boolean, hasCompletedProfile: Boolean) {
        // Both keys are set inside one edit block, so every Preferences snapshot emitted
        // afterwards holds both new values or neither of them.
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.IS_LOGGED_IN] = isLoggedIn
            preferences[PreferencesKeys.HAS_COMPLETED_PROFILE] = hasCompletedProfile
        }
    }

    suspend fun saveWidgetPromptScreenRandomPostUrl(url: String) {
        println("DEBUG_PREFERENCES: Saving widget prompt screen random post URL: $url")
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.WIDGET_PROMPT_SCREEN_RANDOM_POST_URL] = url
        }
    }

    /**
     * Retrieves the current widget prompt screen random post URL.
     */
    suspend fun getWidgetPromptScreenRandomPostUrl(): String {
        return try {
            // first() reads one snapshot and stops collecting, so this returns the value as of the
            // call and does not follow later changes.
            val preferences = dataStore.data.first()
            val url = preferences[PreferencesKeys.WIDGET_PROMPT_SCREEN_RANDOM_POST_URL] ?: PreferencesKeys.DEFAULT_WIDGET_PROMPT_SCREEN_RANDOM_POST_URL
            println("DEBUG_PREFERENCES: Retrieved widget prompt screen random post URL: $url")
            url
        } catch (e: Exception) {
            println("DEBUG_PREFERENCES: Error reading widget prompt screen random post URL: ${e.message}")
            e.printStackTrace()
            PreferencesKeys.DEFAULT_WIDGET_PROMPT_SCREEN_RANDOM_POST_URL
        }
    }

    /**
     * Explicitly clears the widget prompt screen random post URL from DataStore.
     */
    suspend fun clearWidgetPromptScreenRandomPostUrl() {
        println("DEBUG_PREFERENCES: Clearing widget prompt screen random post URL")
        // Writes the default value instead of removing the key, so afterwards the key is present
        // and both the flow and the getter return the default.
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.WIDGET_PROMPT_SCREEN_RANDOM_POST_URL] = PreferencesKeys.DEFAULT_WIDGET_PROMPT_SCREEN_RANDOM_POST_URL
        }
    }

    /**
     * Gets the current progress message count.
     */
    suspend fun getProgressMessageCount(): Int {
        return try {
            val preferences = dataStore.data.first()
            val count = preferences[PreferencesKeys.PROGRESS_MESSAGE_COUNT] ?: PreferencesKeys.DEFAULT_PROGRESS_MESSAGE_COUNT
            println("DEBUG_PREFERENCES: Retrieved progress message count: $count")
            count
        } catch (e: Exception) {
            println("DEBUG_PREFERENCES: Error reading progress message count: ${e.message}")
            e.printStackTrace()
            PreferencesKeys.DEFAULT_PROGRESS_MESSAGE_COUNT
        }
    }

    /**
     * Increments the progress message count.
     */
    suspend fun incrementProgressMessageCount() {
        // The read and the write happen in the same edit transaction, and DataStore runs these one
        // at a time, so two concurrent increments each see the other's result. Example: with the
        // key absent, counting starts from DEFAULT_PROGRESS_MESSAGE_COUNT, and two calls leave the
        // stored value at that default plus 2.
        dataStore.edit { preferences ->
            val currentCount = preferences[PreferencesKeys.PROGRESS_MESSAGE_COUNT] ?: PreferencesKeys.DEFAULT_PROGRESS_MESSAGE_COUNT
            val newCount = currentCount + 1
            preferences[PreferencesKeys.PROGRESS_MESSAGE_COUNT] = newCount
            println("DEBUG_PREFERENCES: Incremented progress message count from $currentCount to $newCount")
        }
    }

    suspend fun markFriendInvitePopupSeen() {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.HAS_SEEN_FRIEND_INVITE_POPUP] = true
        }
        // edit suspends until the change is committed, so this log line runs only after the flag
        // has been written; an exception from edit skips it.
        println("DEBUG_PREFERENCES: Marked friend invite popup as seen")
    }

    /**
     * Clears the authentication state atomically, resetting auth status, profile completion
     * status and the widget prompt URL to their defaults.
     */
    suspend fun clearAuthState() {
        // All three resets share one transaction; HAS_SEEN_FRIEND_INVITE_POPUP and the progress
        // count are left as they were.
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.IS_LOGGED_IN] = PreferencesKeys.DEFAULT_IS_LOGGED_IN
            preferences[PreferencesKeys.HAS_COMPLETED_PROFILE] = PreferencesKeys.DEFAULT_HAS_COMPLETED_PROFILE
            preferences[PreferencesKeys.WIDGET_PROMPT_SCREEN_RANDOM_POST_URL] = PreferencesKeys.DEFAULT_WIDGET_PROMPT_SCREEN_RANDOM_POST_URL
        }
    }

    /**
     * Gets the current authentication state atomically.
     */
    suspend fun getCurrentAuthState(): Pair<Boolean, Boolean> {
        return try {
            // Both keys come from the same snapshot, so the pair reflects one committed state even
            // while an edit is running concurrently.
            val preferences = dataStore.data.first()
            val isLoggedIn = preferences[PreferencesKeys.IS_LOGGED_IN] ?: PreferencesKeys.DEFAULT_IS_LOGGED_IN
            val hasCompletedProfile = preferences[PreferencesKeys.HAS_COMPLETED_PROFILE] ?: PreferencesKeys.DEFAULT_HAS_COMPLETED_PROFILE
            println("DEBUG_PREFERENCES: Auth state retrieved - logged in: $isLoggedIn, profile completed: $hasCompletedProfile")
            Pair(isLoggedIn, hasCompletedProfile)
        } catch (e: Exception) {
            println("DEBUG_PREFERENCES: Error reading auth state: ${e.message}")
            e.printStackTrace()
            Pair(PreferencesKeys.DEFAULT_IS_LOGGED_IN, PreferencesKeys.DEFAULT_HAS_COMPLETED_PROFILE)
        }
    }

    suspend fun clearAllUserData() {
        // Writes fixed literals rather than the PreferencesKeys defaults, so its result matches
        // clearAuthState only where those defaults equal these values; the friend invite flag and
        // progress count are kept.
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.IS_LOGGED_IN] = false
            preferences[PreferencesKeys.HAS_COMPLETED_PROFILE] = false
            preferences[PreferencesKeys.WIDGET_PROMPT_SCREEN_RANDOM_POST_URL] = ""
        }
        println("DEBUG_SIGNOUT: DataStore cleared")
    }
}
