/*
 * Declares the authentication contract: Google and email sign-in, account creation, claiming a
 * username and checking that it is free, password-reset mail, sign-out and profile-completion
 * status. Sign-in state comes three ways: a synchronous check, a one-shot suspend for the restored
 * session, and a Flow of the current user.
 */
package org.elleria.peers.data.remote

import kotlinx.coroutines.flow.Flow
import org.elleria.peers.models.AuthCredentials
import org.elleria.peers.models.AuthResult
import org.elleria.peers.models.ResetPasswordResult
import org.elleria.peers.models.User
import org.elleria.peers.models.UsernameAvailabilityResult
import org.elleria.peers.models.UsernameResult

interface AuthService {
    suspend fun signInWithGoogle(idToken: String): AuthResult
    suspend fun createUserWithEmailAndPassword(credentials: AuthCredentials): AuthResult
    suspend fun signInWithEmailAndPassword(credentials: AuthCredentials): AuthResult

    suspend fun setUsername(username: String): UsernameResult

    suspend fun checkUsernameAvailability(username: String): UsernameAvailabilityResult
    /**
     * Non-suspending, so it cannot wait for the saved session to be restored;
     * awaitFirstAuthenticatedUser does that.
     */
    fun isUserSignedIn(): Boolean
    /**
     * Suspends for the first restored auth state; null means nobody is signed in.
     */
    suspend fun awaitFirstAuthenticatedUser(): User?
    fun currentUser(): Flow<User?>
    suspend fun signOut()
    fun isGoogleSignIn(): Boolean
    suspend fun hasCompletedProfile(): Boolean

    suspend fun sendPasswordResetEmail(email: String): ResetPasswordResult
}
