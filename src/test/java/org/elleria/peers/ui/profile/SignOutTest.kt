/*
 * Runs the profile's sign-out against the objects that Koin holds in GlobalContext, which the test
 * reaches when its instance is constructed. The first test does its setup in three steps. It seeds
 * Firestore with a post shared over a connection, fills the local database and the preferences
 * through the repository, and builds a nav graph that sits on the profile route. It then calls
 * performSignOut and checks the auth route with nothing behind it, no current user, a cleared
 * login flag and empty connection and post tables. The second test builds a SignOutService whose
 * widget step throws. It checks that the failure is reported while the user still ends up signed
 * out.
 */
package org.elleria.peers.ui.profile

import android.app.Application
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.elleria.peers.data.local.db.dao.ConnectionDao
import org.elleria.peers.data.local.db.dao.PostDao
import org.elleria.peers.data.preferences.PreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Connection
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.models.Post
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.AnalyticsWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.elleria.peers.data.repository.PeersRepository
import org.elleria.peers.widgets.WidgetManagerInterface

/** Sign-out as the profile runs it, with the SignOutService that PeersApp's Koin builds. */
@RunWith(AndroidJUnit4::class)
class SignOutTest {
    /**
     * All three are resolved when the test instance is built, so Koin must already be started
     * then; GlobalContext.get() throws if it is not.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val koin = GlobalContext.get()
    private val service = koin.get<FirebaseFirestoreService>()

    @After
    fun tearDown() {
        // Each test leaves with no signed-in user and with Koin stopped.
        runBlocking { Firebase.auth.signOut() }
        stopKoin()
    }

    private suspend fun signUp(name: String): FirestoreUser {
        // Creating an account also signs it in, so after two sign-ups the second account is the
        // current user.
        val uid = Firebase.auth.createUserWithEmailAndPassword("$name-${UUID.randomUUID()}@example.com", "secret1").user!!.uid
        return service.createUser(FirestoreUser(uid = uid, userName = name)).getOrThrow()
    }

    @Test
    fun signOutFromProfileLeavesASignedOutStartWithNoCache() {
        val repository = koin.get<PeersRepository>()
        val preferences = koin.get<PreferencesRepository>()
        runBlocking {
            val ann = signUp("ann")
            // Owned by the first user and listed in postsUser1, so the second user sees it through
            // the connection.
            val post = service.createPost(Post(ownerId = ann.uid)).getOrThrow()
            val bob = signUp("bob")
            service.createConnection(Connection(user1Id = ann.uid, user2Id = bob.uid, postsUser1 = listOf(post.id))).getOrThrow()
            // Fills the local cache as the second user; the counts of 1 below prove the cache
            // holds data before sign-out, so the zeros afterwards mean it was cleared.
            repository.refreshUserConnections(bob.uid)
            repository.refreshPostById(post.id)
            // Marks the app as logged in, which is the state that sign-out must reset.
            preferences.saveAuthState(true, true)
            assertEquals(1, koin.get<ConnectionDao>().getConnectionCount())
            assertEquals(1, koin.get<PostDao>().getAllPosts().first().size)
        }
        // A bare controller that is never shown; ComposeNavigator must be added before the graph
        // is set, or the composable destinations have no navigator.
        val navController = NavHostController(context).apply {
            navigatorProvider.addNavigator(ComposeNavigator())
            graph = createGraph(startDestination = NavRoutes.CameraScreen.route) {
                composable(NavRoutes.CameraScreen.route) {}
                composable(NavRoutes.ProfileScreen.route) {}
                composable(NavRoutes.AuthScreen.route) {}
            }
            // Profile is pushed over camera, so sign-out also has to clear an entry that sits
            // behind the current one.
            navigate(NavRoutes.ProfileScreen.route)
        }

        runBlocking {
            // koin.get() resolves the service by the type of performSignOut's first parameter.
            performSignOut(koin.get(), navController, AnalyticsViewModel(AnalyticsWrapper(context)), "Profile")
        }

        // The auth route is current and no entry sits behind it, so Back cannot return into the
        // signed-in screens.
        assertEquals(NavRoutes.AuthScreen.route, navController.currentDestination?.route)
        assertNull(navController.previousBackStackEntry)
        assertNull(Firebase.auth.currentUser)
        runBlocking {
            assertFalse(preferences.isLoggedIn.first())
            assertEquals(0, koin.get<ConnectionDao>().getConnectionCount())
            assertEquals(0, koin.get<PostDao>().getAllPosts().first().size)
        }
    }

    @Test
    fun aClearingStepThatFailsStillSignsOut() {
        runBlocking { signUp("ann") }
        // Only the widget-clearing step fails; the other four collaborators come from Koin.
        val widgets = object : WidgetManagerInterface {
            override suspend fun clearAllWidgetDataAndUpdate() = throw IllegalStateException("widget store unavailable")
            override suspend fun scheduleImmediateWidgetRefresh() {}
        }
        val result = runBlocking { SignOutService(koin.get(), koin.get(), koin.get(), widgets, koin.get()).signOut() }
        // The thrown widget error comes back as a failed Result, yet currentUser is null, so the
        // failing step does not stop the sign-out.
        assertTrue(result.isFailure)
        assertNull(Firebase.auth.currentUser)
    }
}
