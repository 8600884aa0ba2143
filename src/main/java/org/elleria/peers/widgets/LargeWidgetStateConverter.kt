/*
 * Saves the large widget's state as one JSON string under a single preferences key and reads it
 * back. Each state is mapped to LargeWidgetStateData, tagged with a stateType string, then
 * encoded. Decoding dispatches on that tag, so both functions must use the same tag strings.
 */
package org.elleria.peers.widgets

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Converter for LargeWidgetState to/from Preferences
 */
object LargeWidgetStateConverter {
    private val LARGE_WIDGET_STATE_KEY = stringPreferencesKey("large_widget_state")
    
    /**
     * Converts LargeWidgetState to Preferences
     */
    fun toPreferences(state: LargeWidgetState): Preferences {
        // The tags here must match the branches in fromPreferences: a tag renamed on one side only
        // decodes as Loading through the else branch.
        val serializableState = when (state) {
            is LargeWidgetState.Loading -> LargeWidgetStateData(stateType = "loading")
            is LargeWidgetState.Success -> LargeWidgetStateData(
                stateType = "success",
                users = state.users.map { it.toSerializable() },
                currentUserIndex = state.currentUserIndex,
                currentChallengeIndex = state.currentChallengeIndex,
                showImage = state.showImage,
                currentImageUrl = state.currentImageUrl
            )
            is LargeWidgetState.Error -> LargeWidgetStateData(
                stateType = "error",
                errorMessage = state.message
            )
        }
        
        val serialized = Json.encodeToString(serializableState)
        // preferencesOf builds a new Preferences holding only this key, not a merge with existing
        // preferences.
        return preferencesOf(LARGE_WIDGET_STATE_KEY to serialized)
    }
    
    /**
     * Converts Preferences to LargeWidgetState
     */
    fun fromPreferences(preferences: Preferences): LargeWidgetState {
        // A missing key, such as before any state was saved, yields Loading rather than Error.
        val serialized = preferences[LARGE_WIDGET_STATE_KEY] ?: return LargeWidgetState.Loading
        
        return try {
            val data = Json.decodeFromString<LargeWidgetStateData>(serialized)
            when (data.stateType) {
                "loading" -> LargeWidgetState.Loading
                "success" -> LargeWidgetState.Success(
                    users = data.users.map { it.toModel() },
                    currentUserIndex = data.currentUserIndex,
                    currentChallengeIndex = data.currentChallengeIndex,
                    showImage = data.showImage,
                    currentImageUrl = data.currentImageUrl
                )
                "error" -> LargeWidgetState.Error(data.errorMessage ?: "Unknown error")
                else -> LargeWidgetState.Loading
            }
        } catch (e: Exception) {
            // Any exception from JSON decoding or from toModel becomes an Error state, so callers
            // always get a state back instead of a thrown exception.
            LargeWidgetState.Error("Failed to parse state: ${e.message}")
        }
    }
}
