/*
 * Drives the sign-in, sign-up, password reset, Google sign-in and username screens by turning
 * calls on AuthService and PlatformGoogleAuth into read-only StateFlow results. Each action first
 * sets its own flow to Loading, then launches a coroutine in viewModelScope that writes the
 * service's result. On success it stores login and profile flags through PreferencesRepository and
 * passes the user id to the analytics view model. The currentUser flow mirrors
 * AuthService.currentUser() from construction onward. Result flows keep their last value until the
 * matching reset method puts them back to None.
 */
package org.elleria.peers.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.elleria.peers.data.preferences.PreferencesRepository
import org.elleria.peers.data.remote.AuthService
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.firebase.messaging.FirebaseMessagingManager
import org.elleria.peers.models.AuthCredentials
import org.elleria.peers.models.AuthResult
import org.elleria.peers.models.ResetPasswordResult
import org.elleria.peers.models.User
import org.elleria.peers.models.UsernameAvailabilityResult
import org.elleria.peers.models.UsernameResult
import org.elleria.peers.service.PlatformGoogleAuth
import org.elleria.peers.ui.analytics.AnalyticsViewModel

/**
 * Keeps one private mutable flow per operation and exposes each only through asStateFlow, so only
 * this class can change result state.
 */
class AuthViewModel(
    private val authService: AuthService,
    private val platformGoogleAuth: PlatformGoogleAuth,
    private val firestoreService: FirebaseFirestoreService,
    private val messagingManager: FirebaseMessagingManager,
    private val repository: PreferencesRepository,
    private val analyticsViewModel: AnalyticsViewModel
) : ViewModel(), KoinComponent {

    /**
     * Starts as null before the service's first emission, so a null here can mean either signed
     * out or not yet known.
     */
    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    /**
     * None is the idle state that both construction and resetSignInState produce; Loading, then a
     * service result, follow each signIn call.
     */
    private val _signInResult = MutableStateFlow<AuthResult>(AuthResult.None)
    val signInResult: StateFlow<AuthResult> = _signInResult.asStateFlow()

    private val _signUpResult = MutableStateFlow<AuthResult>(AuthResult.None)
    val signUpResult: StateFlow<AuthResult> = _signUpResult.asStateFlow()

    private val _resetPasswordResult = MutableStateFlow<ResetPasswordResult>(ResetPasswordResult.None)
    val resetPasswordResult: StateFlow<ResetPasswordResult> = _resetPasswordResult.asStateFlow()

    // Google Sign-In state
    private val _googleSignInResult = MutableStateFlow<AuthResult>(AuthResult.None)
    val googleSignInResult: StateFlow<AuthResult> = _googleSignInResult.asStateFlow()

    // Username availability state
    private val _usernameAvailabilityResult = MutableStateFlow<UsernameAvailabilityResult>(UsernameAvailabilityResult.None)
    val usernameAvailabilityResult: StateFlow<UsernameAvailabilityResult> = _usernameAvailabilityResult.asStateFlow()

    // Set username state
    private val _setUsernameResult = MutableStateFlow<UsernameResult>(UsernameResult.None)
    val setUsernameResult: StateFlow<UsernameResult> = _setUsernameResult.asStateFlow()

    init {
        // Starts collection at construction; it runs until viewModelScope is cancelled when the
        // ViewModel is cleared.
        observeCurrentUser()
    }

    private fun observeCurrentUser() {
        viewModelScope.launch {
            // With collectLatest, a newer user replaces any emission still being handled; since
            // the block only assigns, the flow simply tracks the latest user.
            authService.currentUser().collectLatest { user ->
                _currentUser.value = user
            }
        }
    }

    /**
     * Asynchronously waits for Firebase Auth to restore the user session.
     *
     * @return User if authenticated, null if not signed in
     */
    suspend fun awaitUserRestoration(): User? {
        println("DEBUG_AUTH_VIEWMODEL: Awaiting user restoration from Firebase...")
        // Asks the service instead of reading currentUser, whose initial null cannot be told apart
        // from a signed-out state.
        val user = authService.awaitFirstAuthenticatedUser()
        println("DEBUG_AUTH_VIEWMODEL: User restoration complete. User: ${user?.uid}")
        return user
    }

    // Check authentication status
    fun isUserSignedIn(): Boolean {
        // Reads the service directly, so the answer does not depend on the currentUser flow having
        // emitted yet.
        val isSignedIn = authService.isUserSignedIn()
        println("DEBUG_AUTH_VIEWMODEL: isUserSignedIn() = $isSignedIn")
        return isSignedIn
    }

    // Check if user has completed their profile
    suspend fun hasCompletedProfile(): Boolean {
        println("DEBUG_AUTH_VIEWMODEL: hasCompletedProfile() called")
        // Delegates each time with no caching; unlike syncAuthState, the answer is not written to
        // preferences.
        val result = authService.hasCompletedProfile()
        println("DEBUG_AUTH_VIEWMODEL: hasCompletedProfile() = $result")
        return result
    }

    // Sign in with email and password
    fun signIn(email: String, password: String) {
        // Set before launching, so collectors see Loading at once; repeated calls start separate
        // coroutines and whichever finishes last sets the final value.
        _signInResult.value = AuthResult.Loading
        viewModelScope.launch {
            val result = authService.signInWithEmailAndPassword(
                AuthCredentials(email, password)
            )
            // Published before persistence, so a screen reacting to Success may run before
            // saveAuthState completes.
            _signInResult.value = result

            // Only Success leads to persistence here; any other result, including NewUserSuccess,
            // leaves stored auth state unchanged.
            if (result is AuthResult.Success) {
                // A failure in the profile check, the save or the analytics call is only logged;
                // the Success already published stays in signInResult.
                try {
                    // Asked of the service because an existing account may or may not have
                    // finished its profile.
                    val hasCompletedProfile = authService.hasCompletedProfile()
                    repository.saveAuthState(isLoggedIn = true, hasCompletedProfile = hasCompletedProfile)
                    analyticsViewModel.identifyUser(result.user.uid)
                    println("DEBUG_AUTH_VIEWMODEL: Auth state saved after successful sign-in")
                } catch (e: Exception) {
                    println("DEBUG_AUTH_VIEWMODEL: Failed to save auth state: ${e.message}")
                }
            }
        }
    }

    // Sign up with email and password
    fun signUp(email: String, password: String) {
        _signUpResult.value = AuthResult.Loading
        println("DEBUG: AuthViewModel - Starting sign-up process for email: $email")

        viewModelScope.launch {
            val result = authService.createUserWithEmailAndPassword(
                    AuthCredentials(email = email, password),
            )
            println("DEBUG: AuthViewModel - Sign-up result: $result")
            _signUpResult.value = result

            // Sign-up checks NewUserSuccess rather than Success, and stores hasCompletedProfile as
            // false; setUsername later switches the stored flag to true.
            if (result is AuthResult.NewUserSuccess) {
                try {
                    repository.saveAuthState(isLoggedIn = true, hasCompletedProfile = false)

                    analyticsViewModel.identifyUser(result.user.uid)

                    println("DEBUG_AUTH_VIEWMODEL: Auth state saved after successful sign-up")

                } catch (e: Exception) {
                    println("DEBUG_AUTH_VIEWMODEL: Failed to save auth state: ${e.message}")
                }
            }
        }
    }

    // Reset password
    fun resetPassword(email: String) {
        _resetPasswordResult.value = ResetPasswordResult.Loading
        viewModelScope.launch {
            // The service's result is written as is, with no persistence step.
            _resetPasswordResult.value = authService.sendPasswordResetEmail(email)
        }
    }

    // Sign out
    fun signOut() {
        viewModelScope.launch {
            // No result flow is updated here; currentUser changes only through the observed
            // service flow, and clearAuthState runs only after signOut returns.
            authService.signOut()

            try {
                repository.clearAuthState()
                println("DEBUG_AUTH_VIEWMODEL: Auth state cleared after sign-out")
            } catch (e: Exception) {
                println("DEBUG_AUTH_VIEWMODEL: Failed to clear auth state: ${e.message}")
            }
        }
    }

    // Reset sign in result state
    fun resetSignInState() {
        // Resets do not cancel a coroutine still running, so a late result can overwrite None
        // afterwards.
        _signInResult.value = AuthResult.None
    }

    // Reset sign up result state
    fun resetSignUpState() {
        _signUpResult.value = AuthResult.None
    }

    // Reset password reset result state
    fun resetPasswordResetState() {
        _resetPasswordResult.value = ResetPasswordResult.None
    }

    // Check if user signed in with Google
    fun isGoogleSignIn(): Boolean {
        return authService.isGoogleSignIn()
    }

    // Sign in with Google using ID token (cross-platform)
    fun signInWithGoogle() {
        println("DEBUG_AUTH_VIEWMODEL: signInWithGoogle() called")
        _googleSignInResult.value = AuthResult.Loading
        viewModelScope.launch {
            // The outer try turns any exception, including one from the platform sign-in, into
            // AuthResult.Error in googleSignInResult.
            try {
                println("DEBUG_AUTH_VIEWMODEL: Calling platformGoogleAuth.signIn()")
                // Get the ID token from platform-specific Google Sign-In
                val googleSignInResult = platformGoogleAuth.signIn()
                println("DEBUG_AUTH_VIEWMODEL: platformGoogleAuth.signIn() result: $googleSignInResult")

                // Check for errors from the Google Sign-In result
                if (googleSignInResult.error != null) {
                    println("DEBUG_AUTH_VIEWMODEL: Platform Google sign-in error: ${googleSignInResult.error}")
                    // The error is checked before the token, so a reported error wins even when a
                    // token is also present.
                    _googleSignInResult.value = AuthResult.Error(Exception(googleSignInResult.error))
                    return@launch
                }

                // Get the ID token
                val idToken = googleSignInResult.idToken

                // A missing token with no reported error becomes its own Error, so Loading never
                // stays set on this path.
                if (idToken != null) {
                    println("DEBUG_AUTH_VIEWMODEL: ID token received, calling authService.signInWithGoogle()")
                    val result = authService.signInWithGoogle(idToken)
                    println("DEBUG_AUTH_VIEWMODEL: authService.signInWithGoogle() result: $result")
                    // As with the email flows, the result is published before the stored state is
                    // updated.
                    _googleSignInResult.value = result

                    // New users store hasCompletedProfile as false; existing users ask the
                    // service, and only this branch also registers the messaging token.
                    when (result) {
                        is AuthResult.NewUserSuccess -> {
                            try {
                                repository.saveAuthState(isLoggedIn = true, hasCompletedProfile = false)

                                analyticsViewModel.identifyUser(result.user.uid)

                                println("DEBUG_AUTH_VIEWMODEL: Auth state saved after successful Google sign-in (new user)")
                            } catch (e: Exception) {
                                println("DEBUG_AUTH_VIEWMODEL: Failed to save auth state: ${e.message}")
                            }
                        }
                        is AuthResult.Success -> {
                            try {
                                val hasCompletedProfile = authService.hasCompletedProfile()
                                repository.saveAuthState(isLoggedIn = true, hasCompletedProfile = hasCompletedProfile)

                                analyticsViewModel.identifyUser(result.user.uid)

                                println("DEBUG_AUTH_VIEWMODEL: Auth state saved after successful Google sign-in (existing user)")

                                // Update FCM token
                                try {
                                    // Nested in its own try, so a messaging or Firestore failure
                                    // is only logged and not reported as a failed auth-state save.
                                    val fcmToken = messagingManager.getToken()
                                    if (fcmToken != null) {
                                        firestoreService.updateUserDeviceToken(
                                            Firebase.auth.currentUser?.uid.toString(),
                                            fcmToken
                                        )
                                    }
                                    println("FCM Token from MessagingManager: $fcmToken")
                                } catch (e: Exception) {
                                    println("Error getting FCM token: ${e.message}")
                                }
                            } catch (e: Exception) {
                                println("DEBUG_AUTH_VIEWMODEL: Failed to save auth state: ${e.message}")
                            }
                        }
                        else -> {
                            // Error handled in _googleSignInResult.value = result
                        }
                    }
                } else {
                    println("DEBUG_AUTH_VIEWMODEL: No ID token received from Google sign-in")
                    _googleSignInResult.value = AuthResult.Error(Exception("Google Sign-In failed: No ID token"))
                }
            } catch (e: Exception) {
                println("DEBUG_AUTH_VIEWMODEL: Exception in signInWithGoogle: ${e.message}")
                e.printStackTrace()
                // The caught exception itself becomes the Error value, so screens receive its
                // original message.
                _googleSignInResult.value = AuthResult.Error(e)
            }
        }
    }

    // Reset Google Sign-In result state
    fun resetGoogleSignInState() {
        _googleSignInResult.value = AuthResult.None
    }

    // Check username availability
    fun checkUsernameAvailability(username: String) {
        // Validate username format
        if (username.length < 3) {
            // Checks run in order, length before pattern: "ab" or an empty string fails here,
            // "abcdefghi" (9 characters) fails the maximum, and "a-" reports too short rather than
            // a bad character.
            _usernameAvailabilityResult.value = UsernameAvailabilityResult.Invalid("Username must be at least 3 characters")
            return
        }
        if (username.length > 8) {
            _usernameAvailabilityResult.value = UsernameAvailabilityResult.Invalid("Username cannot exceed 8 characters")
            return
        }
        // The anchored pattern with + needs every character to be an ASCII letter, digit or
        // underscore; "ab-cd" passes both length checks but fails here.
        if (!username.matches(Regex("^[a-zA-Z0-9_]+$"))) {
            _usernameAvailabilityResult.value = UsernameAvailabilityResult.Invalid("Username can only contain letters, numbers, and underscores")
            return
        }

        // Only names that pass all local checks set Loading and reach the service; invalid ones
        // return at once with no network call.
        _usernameAvailabilityResult.value = UsernameAvailabilityResult.Loading
        viewModelScope.launch {
            val result = authService.checkUsernameAvailability(username)
            _usernameAvailabilityResult.value = result
        }
    }

    // Set username and mark the profile as completed
    fun setUsername(username: String) {
        println("DEBUG_AUTH_VIEWMODEL: setUsername() called with username: '$username'")
        _setUsernameResult.value = UsernameResult.Loading
        viewModelScope.launch {
            try {
                // No local format check runs here, unlike checkUsernameAvailability; the service's
                // result is used unchanged.
                val result = authService.setUsername(username)
                println("DEBUG_AUTH_VIEWMODEL: setUsername result: $result")
                _setUsernameResult.value = result

                if (result is UsernameResult.Success) {
                    try {
                        // Only the stored profile flag changes; the stored login flag is left as
                        // it was.
                        repository.saveProfileCompletionStatus(true)
                        println("DEBUG_AUTH_VIEWMODEL: Profile completion status updated after username set")
                    } catch (e: Exception) {
                        println("DEBUG_AUTH_VIEWMODEL: Failed to update profile completion status: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                println("DEBUG_AUTH_VIEWMODEL: Exception in setUsername: ${e.message}")
                e.printStackTrace()
                // The exception message is folded into a text Error, as UsernameResult.Error takes
                // a string rather than the exception.
                _setUsernameResult.value = UsernameResult.Error("Failed to set username: ${e.message}")
            }
        }
    }

    // Reset username availability state
    fun resetUsernameAvailabilityState() {
        _usernameAvailabilityResult.value = UsernameAvailabilityResult.None
    }

    // Reset set username state
    fun resetSetUsernameState() {
        _setUsernameResult.value = UsernameResult.None
    }

    // Persist the current sign-in and profile completion state
    suspend fun syncAuthState() {
        try {
            // Runs in the caller's coroutine; when signed out, the remote profile check is skipped
            // and saveAuthState(false, false) is written. Any failure is logged and swallowed, so
            // the caller never sees an exception.
            val isLoggedIn = authService.isUserSignedIn()
            val hasProfile = if (isLoggedIn) {
                authService.hasCompletedProfile()
            } else {
                false
            }

            repository.saveAuthState(
                isLoggedIn = isLoggedIn,
                hasCompletedProfile = hasProfile
            )
            println("DEBUG_AUTH_VIEWMODEL: Auth state synced - logged in: $isLoggedIn, profile completed: $hasProfile")
        } catch (e: Exception) {
            println("DEBUG_AUTH_VIEWMODEL: Failed to sync auth state: ${e.message}")
        }
    }
}
