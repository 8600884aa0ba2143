/*
 * Hosts each auth screen in a plain ComponentActivity under Robolectric and reaches AuthViewModel
 * through koinViewModel from this test's Koin, with Firebase auth and Firestore behind it. A
 * lifecycle callback registers the Google sign-in launcher on each created activity, so the Google
 * tests can click the button and answer the started activity with a built account or a cancel.
 * show sets the content, waitFor polls while running the main looper, and field and button find
 * nodes by label. tearDown drains stored auth state on the main thread before signing out and
 * stopping Koin.
 */
package org.elleria.peers.ui.auth

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.runner.lifecycle.ActivityLifecycleCallback
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.elleria.peers.ManifestProvidersRule
import org.elleria.peers.androidUtils.ActivityManager
import org.elleria.peers.data.preferences.PreferencesRepository
import org.elleria.peers.data.remote.AuthService
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.AuthCredentials
import org.elleria.peers.models.UsernameDocument
import org.elleria.peers.service.PlatformGoogleAuth
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each auth job from its screen, through AuthViewModel as Koin builds it, with the stand-ins behind. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class AuthJobsTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so it is in place before that rule launches
     * the activity.
     */
    @get:Rule(order = 0)
    val providers = ManifestProvidersRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val koin = GlobalContext.get()
    /**
     * A getter, so every use asks the Koin that is current at that moment.
     */
    private val firestore get() = koin.get<FirebaseFirestoreService>()
    /**
     * Six trailing digits of nanoTime keep emails, ids and usernames apart across tests and runs;
     * for example "123456" turns "Dee$unique".take(8) into "Dee12345".
     */
    private val unique = System.nanoTime().toString().takeLast(6)

    // As MainActivity.onCreate does: the Google sign-in launcher is registered while the activity is created.
    private val registerGoogleSignIn = ActivityLifecycleCallback { activity, stage ->
        if (stage == Stage.CREATED && activity is ComponentActivity) {
            // Runs at CREATED; the callback is added when the test instance is built, before the
            // compose rule starts its activity.
            koin.get<PlatformGoogleAuth>().registerForActivity(activity)
            ActivityManager.setCurrentActivity(activity)
        }
    }.also { ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(it) }

    @After
    fun tearDown() {
        // The preferences store outlives the test and runs each write's edit on its caller's main looper: let the
        // writes the job started finish here (one more write, queued behind them), or the next test's writes wait.
        var drained = false
        // drained turns true only after clearAuthState returns on Main, and waitFor idles the main
        // looper so that write and the ones queued ahead of it can finish.
        CoroutineScope(Dispatchers.Main).launch { koin.get<PreferencesRepository>().clearAuthState(); drained = true }
        // Fails after 5 seconds if the clear never completes.
        waitFor { drained }
        ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(registerGoogleSignIn)
        runBlocking { Firebase.auth.signOut() }
        stopKoin()
    }

    private fun show(content: @Composable (AuthViewModel) -> Unit): ComponentActivity {
        // koin-compose 4.1 keeps the first Koin it met as its default: hand it this test's.
        compose.setContent { KoinContext(koin) { content(koinViewModel()) } }
        // The activity is returned so the Google tests can inspect the activities it started.
        return compose.activity
    }

    /** Waits for a condition, running the main looper (where viewModelScope resumes) meanwhile. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) {
        // Runs every task queued on the main looper before each check, so work resumed there
        // advances while waitUntil polls.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForText(text: String) = waitFor {
        // A substring match lets an error be found by a fragment such as "already taken".
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Requiring a set-text action picks the input field over any other node with the same words.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasText(label) and hasSetTextAction())

    /**
     * Requiring a click action separates the button from plain text with the same words.
     */
    private fun button(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasClickAction())

    /** Answers the pending Google sign-in activity with [data], as the sign-in activity would. */
    private fun answerGoogleSignIn(activity: ComponentActivity, resultCode: Int, data: Intent?) {
        // Waits until the click has started the sign-in activity for a result; receiveResult then
        // returns resultCode and data to the launcher registered at creation.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
    }

    private fun googleAccount(name: String, email: String): Intent {
        // The claims JSON, URL-safe Base64 without padding, becomes the middle of three
        // dot-separated parts of the token, carrying this subject, email and name.
        val claims = JSONObject().put("sub", "google-$unique").put("email", email).put("name", name).toString()
        val idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".sig"
        // The account is parsed from this JSON string.
        val account = GoogleSignInAccount.zab(
            JSONObject().put("id", "google-$unique").put("tokenId", idToken).put("email", email).put("displayName", name)
                .put("expirationTime", "9999999999").put("obfuscatedIdentifier", "x").put("grantedScopes", JSONArray()).toString()
        )
        // The result intent carries the account and a success status under the extra keys the
        // sign-in result is read from.
        return Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
    }

    @Test
    fun googleSignInGivesANewUserAValidUsernameAndUserDocument() {
        var signedIn = false
        val activity = show { OnboardingScreen(it, onAuthSuccess = { signedIn = true }, onNewUser = {}, onEmailSignIn = {}) }
        compose.onNodeWithText("Sign in with Google").performClick()
        // A two-letter name is too short for a username on its own.
        answerGoogleSignIn(activity, Activity.RESULT_OK, googleAccount("Al", "al$unique@example.com"))
        waitFor { signedIn }

        val uid = Firebase.auth.currentUser!!.uid
        val user = runBlocking { firestore.getUserById(uid) }.getOrThrow()!!
        // The stored name must be 3 to 8 letters, digits or underscores, and its lowercased form
        // must be claimed for this uid.
        assertTrue(user.userName, user.userName.matches(Regex("[A-Za-z0-9_]{3,8}")))
        assertEquals(uid, runBlocking { firestore.getUsernameDocument(user.userName.lowercase()) }!!.userId)
    }

    @Test
    fun cancelledGoogleSignInShowsTheError() {
        val activity = show { OnboardingScreen(it, onAuthSuccess = {}, onNewUser = {}, onEmailSignIn = {}) }
        compose.onNodeWithText("Sign in with Google").performClick()
        answerGoogleSignIn(activity, Activity.RESULT_CANCELED, null)
        // A cancelled result must surface as an error message on the onboarding screen.
        waitForText("Sign in failed")
    }

    @Test
    fun emailSignUpLeadsToUsernameAndTheAccountSignsInAgain() {
        var toUsername = 0
        var signedIn = 0
        lateinit var viewModel: AuthViewModel
        val email = "ann$unique@example.com"
        // Keeping the view model lets the test sign out through the same instance later.
        show { viewModel = it; AuthScreen(it, onAuthSuccess = { signedIn++ }, onSignUpSuccess = { toUsername++ }) }
        compose.onNodeWithText("SIGN UP").performClick()
        field("Email").performTextInput(email)
        field("Password").performTextInput("secret1")
        field("Confirm Password").performTextInput("secret2")
        compose.onNodeWithText("Passwords do not match").assertExists()
        // With the confirmation differing, the error shows and Sign up stays disabled until both
        // passwords match.
        button("Sign up").assertIsNotEnabled()
        field("Confirm Password").performTextClearance()
        field("Confirm Password").performTextInput("secret1")
        button("Sign up").performClick()
        // A new account goes to the username step and not onAuthSuccess, and its user document
        // stores the email.
        waitFor { toUsername == 1 }
        assertEquals(0, signedIn)
        val uid = Firebase.auth.currentUser!!.uid
        assertEquals(email, runBlocking { firestore.getUserById(uid) }.getOrThrow()!!.email)

        viewModel.signOut()
        // signOut completes asynchronously, so the test waits for the auth user to clear.
        waitFor { Firebase.auth.currentUser == null }
        button("Sign in").performClick()
        field("Email Address").performTextInput(email)
        field("Password").performTextInput("secret1")
        button("Sign In").performClick()
        waitFor { signedIn > 0 }
        assertEquals(uid, Firebase.auth.currentUser!!.uid)
        // Eagerly starts collecting on IO at once, so value follows the stored flag and waitFor
        // can poll it until it turns true.
        val loggedIn = koin.get<PreferencesRepository>().isLoggedIn.stateIn(CoroutineScope(Dispatchers.IO), SharingStarted.Eagerly, false)
        waitFor { loggedIn.value }
    }

    @Test
    fun emailErrorsShowOnTheirScreens() {
        val email = "bea$unique@example.com"
        runBlocking { koin.get<AuthService>().createUserWithEmailAndPassword(AuthCredentials(email, "secret1")) }
        // The account exists but is signed out, so the screen starts signed out with a registered
        // email.
        runBlocking { Firebase.auth.signOut() }
        show { AuthScreen(it, onAuthSuccess = {}, onSignUpSuccess = {}) }

        field("Email Address").performTextInput(email)
        field("Password").performTextInput("wrong1")
        button("Sign In").performClick()
        // A wrong password shows the invalid-password error on the sign-in form.
        waitForText("password is invalid")

        compose.onNodeWithText("SIGN UP").performClick()
        field("Email").performTextInput(email)
        field("Password").performTextInput("secret1")
        field("Confirm Password").performTextInput("secret1")
        button("Sign up").performClick()
        // Signing up again with that email must show the in-use error on the sign-up form.
        waitForText("already in use")
    }

    @Test
    fun passwordResetSendsTheLinkAndRejectsAnUnknownEmail() {
        val email = "cid$unique@example.com"
        runBlocking { koin.get<AuthService>().createUserWithEmailAndPassword(AuthCredentials(email, "secret1")) }
        runBlocking { Firebase.auth.signOut() }
        show { AuthScreen(it, onAuthSuccess = {}, onSignUpSuccess = {}) }

        compose.onNodeWithText("Forgot Password").performClick()
        field("Enter your email address").performTextInput(email)
        button("Send Reset Link").performClick()
        waitForText("Password reset link has been sent")

        // Going back and reopening the reset form gives a fresh second attempt with an
        // unregistered address.
        button("Back to Sign In").performClick()
        compose.onNodeWithText("Forgot Password").performClick()
        field("Enter your email address").performTextInput("nobody$unique@example.com")
        button("Send Reset Link").performClick()
        waitForText("no user record")
    }

    @Test
    fun choosingAUsernameChecksItAndClaimsIt() {
        val taken = "tk$unique"
        runBlocking {
            // The taken name is stored in lower case, so typing it in upper case below can only be
            // refused if the check ignores case.
            firestore.createUsernameDocument(UsernameDocument(username = taken, userId = "someone-else"))
            koin.get<AuthService>().createUserWithEmailAndPassword(AuthCredentials("dee$unique@example.com", "secret1"))
        }
        val uid = Firebase.auth.currentUser!!.uid
        var done = 0
        // Changing this key makes Compose drop UsernameScreen's remembered state and build it
        // anew, while koinViewModel keeps returning the same view model for the activity.
        var account by mutableIntStateOf(1)
        // One AuthViewModel for every account, as App.kt holds it.
        show { key(account) { UsernameScreen(it, onUsernameSet = { done++ }) } }

        field("Username").performTextInput("ab")
        // Two characters bring up the minimum-length message.
        waitForText("at least 3 characters")
        field("Username").performTextClearance()
        field("Username").performTextInput(taken.uppercase())
        waitForText("already taken")

        // The claim is checked in lower case, while the user document keeps the name as typed.
        val name = "Dee$unique".take(8)
        field("Username").performTextClearance()
        field("Username").performTextInput(name)
        // Peer Me is enabled only once the name has passed its checks.
        waitFor { compose.onAllNodes(hasText("Peer Me") and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        button("Peer Me").performClick()
        waitFor { done == 1 }
        assertEquals(uid, runBlocking { firestore.getUsernameDocument(name.lowercase()) }!!.userId)
        assertEquals(name, runBlocking { firestore.getUserById(uid) }.getOrThrow()!!.userName)

        // The next account signed up on this phone chooses its own name.
        runBlocking { koin.get<AuthService>().createUserWithEmailAndPassword(AuthCredentials("eve$unique@example.com", "secret1")) }
        account = 2
        compose.waitForIdle()
        // Rebuilding the screen for the new account must not call onUsernameSet on its own.
        assertEquals(1, done)
        val next = "Eve$unique".take(8)
        field("Username").performTextInput(next)
        waitFor { compose.onAllNodes(hasText("Peer Me") and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        button("Peer Me").performClick()
        waitFor { done == 2 }
        // The second name must land on eve's user document, the account signed in now.
        assertEquals(next, runBlocking { firestore.getUserById(Firebase.auth.currentUser!!.uid) }.getOrThrow()!!.userName)
    }
}
