package org.elleria.peers.di

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.data.remote.AuthService
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.ui.widgetPromptScreen.WidgetPromptViewModel
import org.elleria.peers.widgets.NoOpWidgetManagerImpl
import org.elleria.peers.widgets.WidgetConfigViewModel
import org.elleria.peers.widgets.WidgetManagerInterface

/**
 * Dependency injection module for widget-related components
 */
val widgetModule: Module = module {
    // Repository for widget-specific data, backed by a DataStore
    single { 
        // single, so every consumer shares this one repository instance.
        WidgetPreferencesRepository(
            get(named(WIDGET_PREFERENCES_DATA_STORE))
        )
    }
    
    // ViewModel for widget configuration
    factory {
        // factory gives each request a fresh instance, so no state carries over between screens.
        WidgetConfigViewModel(
            preferencesRepository = get<WidgetPreferencesRepository>(),
            authService = get<AuthService>(),
            firestoreService = get<FirebaseFirestoreService>()
        )
    }
    
    // ViewModel for widget prompt management
    factory {
        WidgetPromptViewModel(
            firestoreService = get()
        )
    }
    
    // Widget-related dependencies

    // No-op widget manager
    single<WidgetManagerInterface> { 
        // Bound to the interface type, so consumers get the no-op version without naming it.
        NoOpWidgetManagerImpl() 
    }
}
