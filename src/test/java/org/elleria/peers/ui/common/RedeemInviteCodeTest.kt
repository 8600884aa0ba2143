/*
 * Runs processInviteCode, the flow the invite popup uses, directly in a coroutine with services
 * from the global Koin and callbacks that only record the error text. In one test a first user
 * stores an invite code and a second user redeems it; both must then have the same single
 * connection, and the redeemer's widget preferences must select the inviter. The other test checks
 * that a user's own code and an unknown code are both refused with their messages and that no
 * connection results.
 */
package org.elleria.peers.ui.common

import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.FirestoreUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin

@RunWith(AndroidJUnit4::class)
class RedeemInviteCodeTest {
    /**
     * Read when the instance is built; GlobalContext.get() throws if Koin has not been started by
     * then.
     */
    private val koin = GlobalContext.get()
    private val service = koin.get<FirebaseFirestoreService>()
    private val widgetPreferences = koin.get<WidgetPreferencesRepository>()

    @After
    fun tearDown() = runBlocking {
        Firebase.auth.signOut()
        stopKoin()
    }

    /**
     * Creating the account also signs it in, so the last user signed up is the one who redeems.
     */
    private suspend fun signUp(name: String): FirestoreUser {
        val uid = Firebase.auth.createUserWithEmailAndPassword("$name-${UUID.randomUUID()}@example.com", "secret1").user!!.uid
        return service.createUser(FirestoreUser(uid = uid, userName = name)).getOrThrow()
    }

    /** Runs the shared flow as the popup does and returns the error it shows (null on success). */
    private fun redeem(code: String): String? {
        // Set by setError and reset by clearError; whatever is left after the flow is the result.
        var error: String? = null
        // runBlocking waits for coroutines launched in the scope passed in, so the error has its
        // final value once it returns.
        runBlocking {
            processInviteCode(
                coroutineScope = this, currentUser = Firebase.auth.currentUser, analyticsViewModel = koin.get(),
                firestoreService = service, widgetPreferencesRepository = widgetPreferences,
                widgetManager = koin.get(), historyViewModel = koin.get(), onDismiss = {},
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
        // Bob is signed up last, so he is the current user who redeems Ann's code.
        val bob = runBlocking { signUp("bob") }

        assertNull(redeem(code))

        runBlocking {
            // single() fails unless each user has exactly one connection.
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

        // Ann is still signed in, so she is redeeming her own code.
        assertEquals("You cannot add yourself", redeem(code))
        // Picks a six-digit code other than Ann's, so it cannot match the one just stored.
        assertEquals("Invalid invite code", redeem(if (code == "000000") "000001" else "000000"))
        // Neither refused attempt may leave a connection behind.
        runBlocking { assertEquals(emptyList<Any>(), service.getUserConnections(ann.uid).getOrThrow()) }
    }
}
