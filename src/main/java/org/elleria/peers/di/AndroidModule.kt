/*
 * Assembles the root Koin module: it includes the Firebase, deep-link, DataStore and widget
 * modules, then adds analytics, upload, Firebase and sign-out singletons, each built lazily.
 */
package org.elleria.peers.di

import android.content.Context
import org.koin.core.module.Module
import org.koin.dsl.module
import org.elleria.peers.data.preferences.PreferencesRepository
import org.elleria.peers.data.remote.AuthService
import org.elleria.peers.data.repository.PeersRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.firebase.FirebaseFirestoreServiceImpl
import org.elleria.peers.firebase.FirebaseStorageService
import org.elleria.peers.firebase.FirebaseStorageServiceImpl
import org.elleria.peers.service.ImageUploadService
import org.elleria.peers.ui.analytics.AnalyticsWrapper
import org.elleria.peers.ui.imagePicker.ImagePickerViewModel
import org.elleria.peers.ui.profile.SignOutService
import org.elleria.peers.widgets.WidgetManagerInterface

val androidModule: Module = module {
    // Included definitions join this graph, so SignOutService can resolve the widget manager from
    // it.
    includes(
        firebaseAndroidModule,
        deepLinkModule,
        dataStoreModule,
        androidWidgetModule
    )
    
    // This needs a Context definition in the started graph.
    single { AnalyticsWrapper(get<Context>()) }

    single { ImageUploadService() }

    single<FirebaseFirestoreService> { FirebaseFirestoreServiceImpl() }
    single<FirebaseStorageService> { FirebaseStorageServiceImpl() }

    // Its five dependencies resolve on the first request, so an unregistered type fails then, not
    // at startup.
    single { 
        SignOutService(
            authService = get<AuthService>(),
            peersRepository = get<PeersRepository>(),
            preferencesRepository = get<PreferencesRepository>(),
            widgetManager = get<WidgetManagerInterface>(),
            imagePickerViewModel = get<ImagePickerViewModel>()
        )
    }
}
