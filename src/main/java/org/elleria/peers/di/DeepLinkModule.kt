/*
 * Exposes DeepLinkManager, initialized with the Firestore service.
 */
package org.elleria.peers.di

import org.koin.core.module.Module
import org.koin.dsl.module
import org.elleria.peers.deeplink.DeepLinkManager
import org.elleria.peers.firebase.FirebaseFirestoreService

val deepLinkModule: Module = module {
    // As a single, initialize runs only on the first request.
    single {
        DeepLinkManager.initialize(get<FirebaseFirestoreService>())
        DeepLinkManager
    }
}
