/*
 * Stores the widget's chosen connection IDs and a show-my-posts flag in a Preferences DataStore.
 * The ID list is kept as one JSON-encoded string, which selectedConnectionsIn decodes for both the
 * selectedConnections flow and addConnectionToSelected. The flag is a plain boolean that falls
 * back to a default when unset. Every write goes through dataStore.edit, so both flows pick up the
 * new values after each save, add or clear.
 */
package org.elleria.peers.data.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class WidgetPreferencesRepository(private val dataStore: DataStore<Preferences>) {
    
    // Get selected connections from preferences
    val selectedConnections: Flow<List<String>> = dataStore.data.map { preferences -> selectedConnectionsIn(preferences) }

    /**
     * Returns an empty list in two cases: when the key is absent, through the "[]" fallback, and
     * when the stored string is not a valid JSON array of strings. This way a corrupt value cannot
     * break the flow or the add path.
     */
    private fun selectedConnectionsIn(preferences: Preferences): List<String> {
        val connectionsJson = preferences[WidgetPreferencesKeys.SELECTED_CONNECTIONS] ?: "[]"
        return try {
            Json.decodeFromString<List<String>>(connectionsJson)
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    // Get show my posts setting from preferences
    val showMyPosts: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[WidgetPreferencesKeys.SHOW_MY_POSTS] ?: WidgetPreferencesKeys.DEFAULT_SHOW_MY_POSTS
    }
    
    // Save selected connections to preferences
    suspend fun saveSelectedConnections(connections: List<String>) {
        // Replaces the whole stored list rather than merging into it. An empty list is written as
        // "[]".
        dataStore.edit { preferences ->
            preferences[WidgetPreferencesKeys.SELECTED_CONNECTIONS] = Json.encodeToString(connections)
        }
    }
    
    // Save show my posts setting to preferences
    suspend fun saveShowMyPosts(show: Boolean) {
        dataStore.edit { preferences ->
            preferences[WidgetPreferencesKeys.SHOW_MY_POSTS] = show
        }
    }
    
    // Save both preferences at once
    suspend fun saveAllPreferences(selectedConnections: List<String>, showMyPosts: Boolean) {
        // Both keys change in one edit transaction, so collectors never see one updated without
        // the other.
        dataStore.edit { preferences ->
            preferences[WidgetPreferencesKeys.SELECTED_CONNECTIONS] = Json.encodeToString(selectedConnections)
            preferences[WidgetPreferencesKeys.SHOW_MY_POSTS] = showMyPosts
        }
    }
    
    // Add a new connection to widget preferences
    suspend fun addConnectionToSelected(connectionId: String): Boolean {
        return try {
            println("DEBUG_WIDGET_PREFS: Attempting to add connection: $connectionId")
            
            // These vars carry results out of the edit block and are read only after edit has
            // returned.
            var currentConnections = emptyList<String>()
            var added = false
            // Read, check and write in one edit, so two adds at once can't overwrite each other.
            dataStore.edit { preferences ->
                currentConnections = selectedConnectionsIn(preferences)
                println("DEBUG_WIDGET_PREFS: Current connections: ${currentConnections.size} [${currentConnections.joinToString(", ")}]")
                // For example, stored ["a","b"] plus "b" leaves the data untouched and returns
                // false, while "c" writes ["a","b","c"].
                added = !currentConnections.contains(connectionId)
                if (added) {
                    currentConnections = currentConnections + connectionId
                    preferences[WidgetPreferencesKeys.SELECTED_CONNECTIONS] = Json.encodeToString(currentConnections)
                }
            }
            
            if (added) {
                println("DEBUG_WIDGET_PREFS: ✅ Successfully added connection $connectionId to widget preferences")
                println("DEBUG_WIDGET_PREFS: Updated connections: ${currentConnections.size} [${currentConnections.joinToString(", ")}]")
                true
            } else {
                println("DEBUG_WIDGET_PREFS: Connection $connectionId already exists in preferences")
                false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("DEBUG_WIDGET_PREFS: ❌ Failed to add connection $connectionId: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    // Clear all preferences
    suspend fun clearAllPreferences() {
        // Removes every key in this DataStore, including keys this class does not use. Afterwards
        // the flows fall back to an empty list and DEFAULT_SHOW_MY_POSTS.
        dataStore.edit { preferences ->
            preferences.clear()
        }
    }
}
