package org.elleria.peers.firebase.messaging

import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.elleria.peers.models.Post
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    private val koin = GlobalContext.get()

    @After
    fun tearDown() = stopKoin()

    /** NotificationService prints the callable's answer; the Functions stand-in answers with the name it was called by. */
    private fun callableAnswer(call: suspend NotificationService.() -> Result<String>): String {
        val out = System.out
        val captured = ByteArrayOutputStream()
        System.setOut(PrintStream(captured, true))
        try {
            assertTrue(runBlocking { koin.get<NotificationService>().call() }.isSuccess)
        } finally {
            System.setOut(out)
        }
        return captured.toString().lines().single { it.startsWith("Notification CF rawResult") }
    }

    @Test
    fun eachNotificationReachesItsCallableWithItsRecipients() {
        val post = Post(id = "p1", ownerId = "owner", ownerUsername = "ann", storageUrl = "file:///p1.jpg")
        val shared = callableAnswer { sendPostSharedNotification(post, listOf("u1", "u2")) }
        assertTrue(shared, shared.contains("message=notifyPostShared accepted, successCount=2"))
        val commented = callableAnswer { sendCommentedNotification(post, "nice") }
        assertTrue(commented, commented.contains("message=notifyComment accepted, successCount=1"))
        val reacted = callableAnswer { sendReactedNotification(post, "❤") }
        assertTrue(reacted, reacted.contains("message=notifyReaction accepted, successCount=1"))
        val accepted = callableAnswer { sendInviteAcceptedNotification("inviter", "Invite accepted", null) }
        assertTrue(accepted, accepted.contains("message=sendInviteAcceptedNotification accepted, successCount=1"))
    }

    @Test
    fun withoutPlayServicesTheTokenIsNull() {
        // The served FirebaseMessaging gets its token from Google Play services, which this machine lacks
        // (MISSING_INSTANCEID_SERVICE): PeersApp and AuthViewModel then store no token. (A topic call waits on
        // the served package's own retry schedule, so it is not awaited here.)
        val manager = koin.get<FirebaseMessagingManager>()
        // The Tasks complete on the main looper, so the call runs on IO while the test idles it.
        val result = CoroutineScope(Dispatchers.IO).async { manager.getToken() }
        while (!result.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(null, runBlocking { result.await() })
    }
}
