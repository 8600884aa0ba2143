/*
 * Lets widget code read and write ChallengeWidgetState while the data stays in the Glance
 * preferences store. getDataStore wraps that store: each preferences snapshot read is converted to
 * state, and each update converts to state, applies the caller's transform, then converts back
 * before writing.
 */
package org.elleria.peers.widgets

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.io.File

/**
 * Custom StateDefinition that wraps PreferencesGlanceStateDefinition
 * and converts the stored preferences to and from ChallengeWidgetState
 */
object ChallengeWidgetStateDefinition : GlanceStateDefinition<ChallengeWidgetState> {

    private val prefsStateDefinition = PreferencesGlanceStateDefinition

    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<ChallengeWidgetState> {
        val prefsDataStore = prefsStateDefinition.getDataStore(context, fileKey)
        // DataStore implementation for ChallengeWidgetState using Preferences
        return object : DataStore<ChallengeWidgetState> {

            override val data: Flow<ChallengeWidgetState> = prefsDataStore.data.map { prefs ->
                ChallengeWidgetStateConverter.fromPreferences(prefs)
            }

            override suspend fun updateData(transform: suspend (ChallengeWidgetState) -> ChallengeWidgetState): ChallengeWidgetState {
                // Reading, transforming and writing all run inside the preferences store's
                // updateData, so concurrent updates are applied one after another.
                val updatedPrefs = prefsDataStore.updateData { prefs ->
                    val currentState = ChallengeWidgetStateConverter.fromPreferences(prefs)
                    val newState = transform(currentState)
                    ChallengeWidgetStateConverter.toPreferences(newState)
                }
                // The result is decoded again from the written preferences rather than returned as
                // newState.
                return ChallengeWidgetStateConverter.fromPreferences(updatedPrefs)
            }
        }
    }

    override fun getLocation(context: Context, fileKey: String): File {
        // Same file as getDataStore opens for this fileKey.
        return prefsStateDefinition.getLocation(context, fileKey)
    }
}
