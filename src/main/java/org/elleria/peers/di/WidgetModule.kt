package org.elleria.peers.di

import org.koin.core.module.Module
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
            get()
        )
    }
    
    // ViewModel for widget configuration
    factory {
        // factory gives each request a fresh instance, so no state carries over between screens.
        WidgetConfigViewModel(
            widgetPreferencesRepository = get<WidgetPreferencesRepository>(),
            authService = get<AuthService>(),
            firebaseFirestoreService = get<FirebaseFirestoreService>()
        )
    }
    
    // ViewModel for widget prompt management
    factory {
        WidgetPromptViewModel(
            firebaseFirestoreService = get()
        )
    }
    
    // Widget-related dependencies

    // No-op widget manager
    single<WidgetManagerInterface> { 
        // Bound to the interface type, so consumers get the no-op version without naming it.
        NoOpWidgetManagerImpl() 
    }
}
