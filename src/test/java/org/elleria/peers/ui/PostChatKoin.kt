package org.elleria.peers.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import org.elleria.peers.data.remote.AuthService
import org.elleria.peers.data.remote.FirebaseAuthService
import org.elleria.peers.di.firebaseAndroidModule
import org.elleria.peers.di.firebaseModule
import org.elleria.peers.di.repositoryModule
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.AnalyticsWrapper
import org.elleria.peers.ui.chat.ChatHistoryViewModel
import org.elleria.peers.ui.postFullScreen.PostFullScreenScreenViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * Starts Koin with the app's repository and Firebase modules, and the AuthService and the screens'
 * view models as di/PlatformModule.kt declares them, until PeersApp and that module compile.
 */
fun startPostChatKoin() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    FirebaseApp.initializeApp(app)
    startKoin {
        androidContext(app)
        modules(repositoryModule, firebaseAndroidModule, firebaseModule, module {
            single<AuthService> { FirebaseAuthService(get()) }
            single { AnalyticsWrapper(get()) }
            factory { AnalyticsViewModel(get()) }
            factory { ChatHistoryViewModel(get()) }
            factory { PostFullScreenScreenViewModel(get(), get()) }
        })
    }
}
