/*
 * Registers the widget and app preference DataStores as two singletons, each keyed by a string
 * qualifier.
 */
package org.elleria.peers.di

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.elleria.peers.data.preferences.createPreferencesDataStore
import org.elleria.peers.data.preferences.createWidgetPreferencesDataStore

/** Qualifiers of the two DataStores, so each repository gets its own file. */
const val WIDGET_PREFERENCES_DATA_STORE = "widgetPreferences"
const val APP_PREFERENCES_DATA_STORE = "appPreferences"

val dataStoreModule: Module = module {
    // Consumers must request these with the same named qualifier; an unqualified or misspelled
    // request will not match either definition.
    single(named(WIDGET_PREFERENCES_DATA_STORE)) { createWidgetPreferencesDataStore(androidContext()) }
    single(named(APP_PREFERENCES_DATA_STORE)) { createPreferencesDataStore(androidContext()) }
}
