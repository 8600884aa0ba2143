/*
 * Builds the Android Koin module, registering context-bound platform services as singletons and
 * pulling in the repository bindings.
 */
package org.elleria.peers.di

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import org.elleria.peers.androidUtils.ActivityManager
import org.elleria.peers.service.ClipboardManager
import org.elleria.peers.service.PlatformGoogleAuth
import org.elleria.peers.service.SocialMediaSharingUtil

fun platformModule(): Module =  module {
    single { ActivityManager }

    single { PlatformGoogleAuth(context = androidContext()) }

    // Loading this module alone therefore also registers the database, DAOs and repository.
    includes(repositoryModule)

    single { ClipboardManager(context = androidContext()) }

    single { SocialMediaSharingUtil(context = androidContext(), activityManager = get<ActivityManager>()) }
}
