/*
 * Drives FCMService.onMessageReceived with data-only messages built in the test and checks what
 * the app does with them under Robolectric. The first test stores a signed-in user and a post,
 * delivers a comment message, and reads the notification it posts. It then launches MainActivity
 * with that notification's intent and waits for the full-screen image route. The second test
 * delivers an invite_accepted message and waits for the widget connection selection and the widget
 * refresh work to change. The providers rule is ordered ahead of the empty compose rule.
 */
package org.elleria.peers.firebase.messaging

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.elleria.peers.MainActivity
import org.elleria.peers.ManifestProvidersRule
import org.elleria.peers.pointComposeAtThisKoin
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.models.Post
import org.elleria.peers.navigation.ImageFullScreenData
import org.elleria.peers.navigation.NavControllerProvider
import org.elleria.peers.navigation.NavRoutes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FCMServiceTest {
    @get:Rule(order = 0) val providers = ManifestProvidersRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() {
        runBlocking { Firebase.auth.signOut() }
        stopKoin() // PeersApp starts Koin again for the next test
        pointComposeAtThisKoin() // and the next composition reads that one
    }

    /**
     * Creates and signs in a fresh account with a random email, returning its uid.
     */
    private fun signIn() = runBlocking { Firebase.auth.createUserWithEmailAndPassword("${UUID.randomUUID()}@example.com", "secret1") }.user!!.uid

    private fun deliver(data: Map<String, String>) =
        Robolectric.setupService(FCMService::class.java).onMessageReceived(RemoteMessage.Builder("peers@fcm.googleapis.com").setData(data).build())

    @Test
    fun pushMessageShowsNotificationThatOpensThePost() {
        val firestore = GlobalContext.get().get<FirebaseFirestoreService>()
        val post = runBlocking {
            firestore.createUser(FirestoreUser(uid = signIn(), userName = "me"))
            firestore.createPost(Post(ownerId = "friend", ownerUsername = "ann", storageUrl = "https://example.com/p.jpg")).getOrThrow()
        }
        deliver(mapOf("type" to "commented", "title" to "ann commented", "body" to "nice", "postId" to post.id, "ownerName" to "ann", "imageUrl" to post.storageUrl))
        // single() fails if the message posted no notification or more than one.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(FCMService.CHANNEL_ID, notification.channelId)
        assertEquals("ann commented", notification.extras.getString(Notification.EXTRA_TITLE))
        // savedIntent is the Intent wrapped in the PendingIntent, so its component and extras can
        // be checked without tapping.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra("from_notification", false))
        // The post id, image URL and owner name must travel as the POST_ID, IMAGE_URL and USERNAME
        // extras, in that order.
        assertEquals(listOf(post.id, post.storageUrl, "ann"), listOf("POST_ID", "IMAGE_URL", "USERNAME").map(intent::getStringExtra))
        // every message schedules the widgets' refresh
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(context).getWorkInfosForUniqueWork("challenge_widget_refresh_all").get().single().state)

        // the tap starts MainActivity on the post full screen
        pointComposeAtThisKoin()
        ActivityScenario.launch<MainActivity>(intent).use {
            // Polls the provider's controller for up to 30 seconds; the full-screen data must then
            // hold the post id taken from the intent.
            compose.waitUntil(30_000) { NavControllerProvider.manager.getNavController()?.currentDestination?.route == NavRoutes.ImageFullScreen.route }
            assertEquals(post.id, ImageFullScreenData.postId)
        }
    }

    @Test
    fun inviteAcceptedAddsTheSenderToTheWidgetSelection() = runBlocking<Unit> {
        signIn()
        deliver(mapOf("type" to "invite_accepted", "senderId" to "friend1", "title" to "Invite accepted"))
        val prefs = GlobalContext.get().get<WidgetPreferencesRepository>()
        // first suspends until the selection contains the sender's id, and the timeout fails the
        // test after 5 seconds.
        withTimeout(5000) { prefs.selectedConnections.first { "friend1" in it } }
        // and the widgets are refreshed
        val work = WorkManager.getInstance(context)
        // Polls every 50 ms until unique work under the large widget refresh name exists.
        withTimeout(5000) { while (work.getWorkInfosForUniqueWork("large_widget_refresh_all").get().isEmpty()) delay(50) }
        prefs.clearAllPreferences() // the widget store outlives the test
    }
}
