/*
 * Registers only the Firestore service binding, as one lazily created shared instance.
 */
package org.elleria.peers.di

import org.koin.core.module.Module
import org.koin.dsl.module
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.firebase.FirebaseFirestoreServiceImpl

val firebaseAndroidModule: Module = module {
    // Firebase Firestore service only
    single<FirebaseFirestoreService> { FirebaseFirestoreServiceImpl() }
}
