/*
 * Bridges a suspending sign-in call to Google Sign-In's activity-result flow. signIn suspends the
 * caller, stores its continuation and launches the sign-in intent through a launcher registered on
 * a ComponentActivity. The launcher callback turns the returned account or ApiException into a
 * GoogleSignInResult, resumes the stored continuation and clears it. The launcher can be
 * registered ahead of time with registerForActivity, or signIn registers it on demand; after
 * unregister, the next signIn registers again. Problems found before launch come back as a result
 * carrying an error message.
 */
package org.elleria.peers.service

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.tasks.await
import org.elleria.peers.R
import org.elleria.peers.androidUtils.ActivityManager
import org.elleria.peers.models.GoogleSignInResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PlatformGoogleAuth(
    private val context: Context
) {
    /**
     * Requests the email and an ID token for the web client ID from resources; the callback reads
     * both from the account.
     */
    private val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestIdToken(context.getString(R.string.default_web_client_id))
        .build()
    
    /**
     * Built on first use, by the sign-in intent or signOut.
     */
    private val googleSignInClient: GoogleSignInClient by lazy {
        GoogleSignIn.getClient(context, gso)
    }
    
    private var activityResultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Non-null while a sign-in is pending; signIn uses this to turn away overlapping calls.
     */
    private var signInContinuation: Continuation<GoogleSignInResult>? = null

    fun registerForActivity(activity: ComponentActivity) {
        activityResultLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            try {
                // getResult throws ApiException when sign-in fails or is cancelled, and the catch
                // below handles it.
                val account = task.getResult(ApiException::class.java)
                signInContinuation?.resume(
                    GoogleSignInResult(
                        idToken = account.idToken,
                        accessToken = account.serverAuthCode,
                        email = account.email
                    )
                )
            } catch (e: ApiException) {
                signInContinuation?.resume(
                    GoogleSignInResult(
                        error = e.message
                    )
                )
            }
            // A continuation may be resumed only once, so it is dropped here, which also lets the
            // next signIn start.
            signInContinuation = null
        }
    }
    
    fun unregister() {
        activityResultLauncher?.unregister()
        activityResultLauncher = null
    }

    suspend fun signIn(): GoogleSignInResult = suspendCoroutine { continuation ->
        val activity = ActivityManager.getCurrentActivity() as? ComponentActivity
            ?: run {
                println("DEBUG: No active activity found")
                continuation.resume(
                    GoogleSignInResult(
                        error = "No active activity found"
                    )
                )
                return@suspendCoroutine
            }
        
        // Auto-register if not already registered
        if (activityResultLauncher == null) {
            println("DEBUG: Auto-registering activity result launcher")
            // registerForActivityResult throws IllegalStateException once the activity is STARTED
            // or later, so registering on demand can fail; the null check below reports that case.
            try {
                registerForActivity(activity)
            } catch (e: IllegalStateException) {
                println("DEBUG: Could not register launcher: ${e.message}")
            }
        }
        
        if (activityResultLauncher == null) {
            println("DEBUG: Activity result launcher still not registered")
            continuation.resume(
                GoogleSignInResult(
                    error = "Activity result launcher not registered"
                )
            )
            return@suspendCoroutine
        }

        // A second call while one is pending gets an error at once, leaving the first caller's
        // continuation in place.
        if (signInContinuation != null) {
            continuation.resume(
                GoogleSignInResult(
                    error = "Sign-in already in progress"
                )
            )
            return@suspendCoroutine
        }
        // Stored before launch so the result callback can resume this caller.
        signInContinuation = continuation
        try {
            println("DEBUG: Launching Google Sign-In intent")
            activityResultLauncher?.launch(googleSignInClient.signInIntent)
        } catch (e: Exception) {
            println("DEBUG: Exception launching sign-in: ${e.message}")
            // Cleared so a failed launch does not block later calls as "already in progress".
            signInContinuation = null
            continuation.resume(
                GoogleSignInResult(
                    error = e.message ?: "Failed to launch sign-in"
                )
            )
        }
    }

    suspend fun signOut() {
        googleSignInClient.signOut().await()
    }

    fun isSignedIn(): Boolean {
        // Reads the cached account on the device only, without contacting the server.
        return GoogleSignIn.getLastSignedInAccount(context) != null
    }
}
