/*
 * Stores a ChallengeWidgetState as one JSON string under a single preferences key and rebuilds it
 * on read. toPreferences tags each state with a stateType string in PostWidgetStateData, encodes
 * that with kotlinx.serialization and wraps it in Preferences. fromPreferences decodes the string
 * and switches on the tag, using the model extensions for the user list. The tag strings written
 * in one method and matched in the other must stay identical.
 */
package org.elleria.peers.widgets

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.serialization.json.Json

object ChallengeWidgetStateConverter {
    /**
     * This key name is what gets persisted; if it changes, previously stored state is no longer
     * found and reads return Loading.
     */
    private val CHALLENGE_WIDGET_STATE_KEY = stringPreferencesKey("challenge_widget_state")

    // Convert state to preferences
    fun toPreferences(state: ChallengeWidgetState): androidx.datastore.preferences.core.Preferences {
        val stateData = when (state) {
            is ChallengeWidgetState.Loading -> {
                PostWidgetStateData(stateType = "loading")
            }
            is ChallengeWidgetState.Success -> {
                PostWidgetStateData(
                    stateType = "success",
                    users = state.users.map { userDataModel -> userDataModel.toSerializable() },
                    currentUserIndex = state.currentUserIndex,
                    currentChallengeIndex = state.currentChallengeIndex,
                    showImage = state.showImage,
                    currentImageUrl = state.currentImageUrl
                )
            }
            is ChallengeWidgetState.Error -> {
                PostWidgetStateData(
                    stateType = "error",
                    errorMessage = state.message
                )
            }
        }

        // Loading and Error leave the Success-only fields of PostWidgetStateData at whatever
        // defaults that class declares.
        val jsonString = Json.encodeToString(PostWidgetStateData.serializer(), stateData)

        // preferencesOf builds a new Preferences holding only this one key, not a copy of any
        // existing preferences.
        return preferencesOf(CHALLENGE_WIDGET_STATE_KEY to jsonString)
    }

    // Convert preferences to state
    fun fromPreferences(preferences: androidx.datastore.preferences.core.Preferences): ChallengeWidgetState {
        // A missing key, for example before any state has been written, reads as Loading rather
        // than Error.
        val jsonString = preferences[CHALLENGE_WIDGET_STATE_KEY] ?: return ChallengeWidgetState.Loading

        return try {
            val stateData = Json.decodeFromString(PostWidgetStateData.serializer(), jsonString)

            // An unrecognised tag falls back to Loading, and an error with no stored message
            // becomes "Unknown error".
            when (stateData.stateType) {
                "loading" -> ChallengeWidgetState.Loading
                "error" -> ChallengeWidgetState.Error(
                    stateData.errorMessage ?: "Unknown error"
                )
                "success" -> {
                    ChallengeWidgetState.Success(
                        users = stateData.users.map { serializableUserDataModel -> serializableUserDataModel.toModel() },
                        currentUserIndex = stateData.currentUserIndex,
                        currentChallengeIndex = stateData.currentChallengeIndex,
                        showImage = stateData.showImage,
                        currentImageUrl = stateData.currentImageUrl
                    )
                }
                else -> ChallengeWidgetState.Loading
            }
        } catch (e: Exception) {
            // Malformed or incompatible JSON, and anything thrown while rebuilding models, is
            // turned into an Error state, so this method returns rather than throws.
            ChallengeWidgetState.Error("Failed to parse state: ${e.message}")
        }
    }
}
