/*
 * Declares Koin modules that bind the app's view models, the preferences repository and the auth
 * service, and appModule gathers them with further modules into one tree. Bindings declared with
 * factory build a fresh instance per request, while single ones are shared for the container's
 * lifetime. Constructor arguments come from get(), which Koin resolves by parameter type when the
 * instance is created.
 */
package org.elleria.peers.di

import androidx.lifecycle.SavedStateHandle
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.elleria.peers.data.preferences.PreferencesRepository
import org.elleria.peers.data.remote.AuthService
import org.elleria.peers.data.remote.FirebaseAuthService
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.auth.AuthViewModel
import org.elleria.peers.ui.chat.ChatHistoryViewModel
import org.elleria.peers.ui.historyScreen.HistoryViewModel
import org.elleria.peers.ui.home.HomeViewModel
import org.elleria.peers.ui.imagePicker.ImagePickerViewModel
import org.elleria.peers.ui.invite.InviteViewModel
import org.elleria.peers.ui.postFullScreen.PostFullScreenScreenViewModel

val imagePickerModule = module {
    // One instance, so the pages and SignOutService (di/AndroidModule.kt) share the cached invite.
    single {
        // Each get() resolves by parameter type when the instance is built, so a missing binding fails
        // then, not at startup.
        ImagePickerViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()

        )
    }
}

val historyModule = module {
    factory {
        HistoryViewModel(
            get(),
            get(),
        )
    }
}

val homeModule = module {
    factory { HomeViewModel(get()) }
}

val inviteModule = module {
    factory {
        InviteViewModel(
            get(),
            get()
        )
    }
}

val chatModule = module {
    factory {
        ChatHistoryViewModel(get())
    }
}

val imageFullScreenModule = module {
    factory {
        PostFullScreenScreenViewModel(
            get(),
            get()
        )
    }
}

val PreferencesStateModule = module {
    // The data store is looked up by its name qualifier, so it must be registered under that same
    // qualifier, or resolution fails when the repository is first built.
    single { PreferencesRepository(get(named(APP_PREFERENCES_DATA_STORE))) }
}

fun appModule() = module {
        // authModule() and platformModule() are called here, so each appModule() call builds fresh
        // module objects for them.
        includes(
            authModule(),
            firebaseModule,
            imagePickerModule,
            historyModule,
            homeModule,
            inviteModule,
            chatModule,
            imageFullScreenModule,
            widgetModule,
            platformModule(),
            PreferencesStateModule
        )
        // One empty SavedStateHandle is shared by every consumer, since it is declared single
        // rather than created per screen.
        single { SavedStateHandle() }

        factory {
            AnalyticsViewModel(get())
        }
    }

fun authModule() = module {


    // Register AuthService with Firebase implementation
    single<AuthService> {
        FirebaseAuthService(
            get()
        )
    }

    // A factory, so each injection site gets a new AuthViewModel with its own state.
    factory {
        AuthViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }

}
