/*
 * Adapts the Glance preferences state definition into a typed LargeWidgetState store. Reads map
 * each stored Preferences snapshot through LargeWidgetStateConverter. Updates decode the current
 * snapshot, apply the caller's transform and encode the result back, all inside one preferences
 * updateData call. The storage file is the one the preferences definition already uses.
 */
package org.elleria.peers.widgets

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.io.File

object LargeWidgetStateDefinition : GlanceStateDefinition<LargeWidgetState>  {

    private val prefsStateDefinition = PreferencesGlanceStateDefinition

    // Wraps the preferences store and converts to and from LargeWidgetState
    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<LargeWidgetState> {
        val delegateDataStore = prefsStateDefinition.getDataStore(context, fileKey)
        return object : DataStore<LargeWidgetState> {
            private val prefsDataStore: DataStore<Preferences> = delegateDataStore

            override val data: Flow<LargeWidgetState> =
                prefsDataStore.data.map { prefs ->
                    LargeWidgetStateConverter.fromPreferences(prefs)
                }

            // Decoding, transforming and encoding all run inside the delegate's updateData, so the
            // read-modify-write is atomic with respect to other updates of the same store. The
            // returned state is decoded again from the preferences that were actually written.
            override suspend fun updateData(transform: suspend (LargeWidgetState) -> LargeWidgetState): LargeWidgetState {
                val updatedPrefs = prefsDataStore.updateData { currentPrefs ->
                    val currentState = LargeWidgetStateConverter.fromPreferences(currentPrefs)
                    val updatedState = transform(currentState)
                    LargeWidgetStateConverter.toPreferences(updatedState)
                }
                return LargeWidgetStateConverter.fromPreferences(updatedPrefs)
            }
        }
    }

    override fun getLocation(context: Context, fileKey: String): File = prefsStateDefinition.getLocation(context, fileKey)
}
