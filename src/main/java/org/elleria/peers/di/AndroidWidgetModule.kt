/*
 * Binds WidgetManagerInterface to the Android implementation as one shared instance.
 */
package org.elleria.peers.di

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.widgets.AndroidWidgetManagerImpl
import org.elleria.peers.widgets.WidgetManagerInterface

val androidWidgetModule: Module = module {
    single<WidgetManagerInterface> { 
        AndroidWidgetManagerImpl(
            context = androidContext(),
            preferencesRepository = get<WidgetPreferencesRepository>()
        ) 
    }
}
