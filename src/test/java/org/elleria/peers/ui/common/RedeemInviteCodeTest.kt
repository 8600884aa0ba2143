package org.elleria.peers.ui.common

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.FirebaseApp
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.di.WIDGET_PREFERENCES_DATA_STORE
import org.elleria.peers.di.dataStoreModule
import org.elleria.peers.di.firebaseAndroidModule
import org.elleria.peers.di.firebaseModule
import org.elleria.peers.di.repositoryModule
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.AnalyticsWrapper
import org.elleria.peers.ui.historyScreen.HistoryViewModel
import org.elleria.peers.widgets.NoOpWidgetManagerImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.robolectric.annotation.Config

// PeersApp is not in the build yet (its Koin modules name screens still left out): the app's own modules that the
// redeem flow reaches are started here, with the widget manager widgetModule binds.
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class RedeemInviteCodeTest {
    private val context = ApplicationProvider.getApplicationContext<Application>().also { FirebaseApp.initializeApp(it) }
    private val koin = startKoin {
        androidContext(context)
        modules(firebaseAndroidModule, firebaseModule, dataStoreModule, repositoryModule)
    }.koin
    private val service = koin.get<FirebaseFirestoreService>()
    private val widgetPreferences = WidgetPreferencesRepository(koin.get(named(WIDGET_PREFERENCES_DATA_STORE)))
    private val analytics = AnalyticsViewModel(AnalyticsWrapper(context))
    private val history = HistoryViewModel(koin.get(), koin.get())

    @After
    fun tearDown() = runBlocking {
        Firebase.auth.signOut()
        stopKoin()
    }

    private suspend fun signUp(name: String): FirestoreUser {
        val uid = Firebase.auth.createUserWithEmailAndPassword("$name-${UUID.randomUUID()}@example.com", "secret1").user!!.uid
        return service.createUser(FirestoreUser(uid = uid, userName = name)).getOrThrow()
    }

    /** Runs the shared flow as the popup does and returns the error it shows (null on success). */
    private fun redeem(code: String): String? {
        var error: String? = null
        runBlocking {
            processInviteCode(
                coroutineScope = this, currentUser = Firebase.auth.currentUser, analyticsViewModel = analytics,
                firestoreService = service, widgetPreferencesRepository = widgetPreferences,
                widgetManager = NoOpWidgetManagerImpl(), historyViewModel = history, onDismiss = {},
                isProcessing = {}, setError = { error = it }, setShowSuccess = {}, clearError = { error = null },
                currentFriendCode = { code }, inputCode = code
            )
        }
        return error
    }

    @Test
    fun redeemedCodeConnectsInviterAndInvitee() {
        val ann = runBlocking { signUp("ann") }
        val code = runBlocking { service.generateAndStoreInviteCode(ann.uid, null).getOrThrow() }
        val bob = runBlocking { signUp("bob") }

        assertNull(redeem(code))

        runBlocking {
            val annSide = service.getUserConnections(ann.uid).getOrThrow().single()
            val bobSide = service.getUserConnections(bob.uid).getOrThrow().single()
            assertEquals(annSide.id, bobSide.id)
            assertEquals(listOf(ann.uid), widgetPreferences.selectedConnections.first())
        }
    }

    @Test
    fun ownAndUnknownCodesAreRefused() {
        val ann = runBlocking { signUp("ann") }
        val code = runBlocking { service.generateAndStoreInviteCode(ann.uid, null).getOrThrow() }

        assertEquals("You cannot add yourself", redeem(code))
        assertEquals("Invalid invite code", redeem(if (code == "000000") "000001" else "000000"))
        runBlocking { assertEquals(emptyList<Any>(), service.getUserConnections(ann.uid).getOrThrow()) }
    }
}
