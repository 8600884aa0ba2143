/*
 * Builds two Preferences DataStores on Android in separate files, each created lazily and once per
 * process by the preferencesDataStore delegate.
 */
package org.elleria.peers.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Extension properties for DataStore instances
private val Context.widgetPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "widget_preferences"
)

private val Context.preferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "preferences"
)

// Android-specific factory functions
fun createWidgetPreferencesDataStore(context: Context): DataStore<Preferences> =
    context.widgetPreferencesDataStore

/**
 * Returns the delegate's shared instance, because two active DataStores on one file make DataStore
 * throw.
 */
fun createPreferencesDataStore(context: Context): DataStore<Preferences> =
    context.preferencesDataStore
