package org.elleria.peers.di

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import org.elleria.peers.data.preferences.createPreferencesDataStore
import org.elleria.peers.data.preferences.createWidgetPreferencesDataStore

val dataStoreModule: Module = module {
    // Each DataStore is a single instance because DataStore allows only one active instance per
    // file in a process.
    single { createWidgetPreferencesDataStore(androidContext()) }
    single { createPreferencesDataStore(androidContext()) }
}
