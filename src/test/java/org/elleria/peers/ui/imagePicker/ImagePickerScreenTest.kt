/*
 * Tests the image picker screen under Robolectric with native graphics, using the real view model
 * from Koin and Firebase-backed services. There is no camera, so a test feeds a bitmap to
 * processSharedImage as the capture callback would, and it plays the permission dialog and gallery
 * results back through the activity's shadow. showScreen composes the screen and keeps the view
 * model so tests can read its state flows, and settle moves the main looper past the view model's
 * delayed steps. settleUntil polls for work that finishes off the main thread, such as the upload
 * and the preferences store. The tests cover capture, the caption, sending to no friends or a
 * chosen friend, the progress header and sharing an invite.
 */
package org.elleria.peers.ui.imagePicker

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.navigation.compose.rememberNavController
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.runBlocking
import org.elleria.peers.ActivityProvider
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.service.CameraPermissionHandler
import org.elleria.peers.service.SharedImage
import org.elleria.peers.service.rememberCameraPermissionHandler
import org.elleria.peers.theme.DimenTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.koin.compose.viewmodel.koinViewModel
import androidx.test.core.app.ApplicationProvider
import org.elleria.peers.ManifestProvidersRule
import org.elleria.peers.data.preferences.PreferencesRepository
import org.elleria.peers.di.APP_PREFERENCES_DATA_STORE
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePickerScreenTest {
    /**
     * Read when the instance is built, so Koin must already be started for each test instance.
     */
    private val koin = GlobalContext.get()

    @get:Rule(order = 0) val providers = ManifestProvidersRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Assigned from inside the composition by showScreen; tests read its state flows directly.
     */
    private lateinit var viewModel: ImagePickerViewModel
    private val firestore: FirebaseFirestoreService get() = koin.get()

    @After
    fun tearDown() = runBlocking {
        Firebase.auth.signOut()
        // The preferences store, with its count of finished flows, outlives the test.
        koin.get<DataStore<Preferences>>(named(APP_PREFERENCES_DATA_STORE)).edit { it.clear() }
        stopKoin()
    }

    /**
     * Keeps each uid's email so signIn can switch between users, who all share one password.
     */
    private val emails = mutableMapOf<String, String>()

    /**
     * Creating the account also signs it in, so the most recent signUp is the current user.
     */
    private fun signUp(name: String): String = runBlocking {
        val email = "$name-${UUID.randomUUID()}@example.com"
        val uid = Firebase.auth.createUserWithEmailAndPassword(email, "secret1").user!!.uid
        emails[uid] = email
        firestore.createUser(FirestoreUser(uid = uid, userName = name, email = email))
        uid
    }

    private suspend fun signIn(uid: String) = Firebase.auth.signInWithEmailAndPassword(emails.getValue(uid), "secret1")

    private fun showScreen() {
        // ActivityProvider is pointed at the compose rule's activity before anything is composed.
        ActivityProvider.activity = rule.activity
        rule.setContent {
            KoinContext(koin) { MaterialTheme {
                DimenTheme {
                    // Resolved through KoinContext(koin), so the view model comes from this test's
                    // Koin.
                    viewModel = koinViewModel()
                    ImagePickerScreen(rememberNavController(), viewModel)
                }
            } }
        }
        settle()
    }

    /** Runs the main looper on past the view model's waits (the upload waits 1.5 s for the post). */
    private fun settle(seconds: Long = 2) {
        rule.waitForIdle()
        // Moves virtual time 2 s ahead by default, which is past the 1.5 s upload wait, and the
        // idles on each side run what that releases.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
        rule.waitForIdle()
    }

    /** Settles until [done]: some steps (the preferences store) finish off the main thread. */
    private fun settleUntil(done: () -> Boolean) {
        // Up to 100 rounds, each moving 2 s of virtual time and sleeping 20 ms of real time. It
        // returns after one extra settle once done holds; if done never holds it just returns, and
        // the assertions that follow fail.
        repeat(100) {
            settle()
            if (done()) return settle()
            Thread.sleep(20)
        }
    }

    /** The post sheet holds the same buttons as the invite sheet, laid out off screen while it is hidden. */
    private fun onDisplayedText(text: String): SemanticsNodeInteraction {
        val nodes = rule.onAllNodesWithText(text)
        // single() fails unless exactly one match is actually displayed, which picks the visible
        // sheet's button.
        return (0 until nodes.fetchSemanticsNodes().size).map { nodes[it] }.single { runCatching { it.assertIsDisplayed() }.isSuccess }
    }

    private fun redBitmap(): Bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }

    private fun capture() {
        // Hands the bitmap to the view model on the UI thread, as the capture callback would.
        rule.runOnUiThread { viewModel.processSharedImage(SharedImage(redBitmap())) }
        settle()
    }

    @Test
    fun takePhoto_permissionFlashLensAndCapture() {
        signUp("ana")
        showScreen()
        rule.onNodeWithText("Grant Permission").performClick()
        rule.waitForIdle()
        // The system dialog's answer, as the activity receives it.
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Exactly one permission, CAMERA, is requested.
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        // Granting it in the application's shadow makes later permission checks match the answer
        // delivered below.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        settle()
        assertTrue(viewModel.cameraPermissionGranted.value)

        val flash = rule.onNodeWithContentDescription("Toggle Flash")
        // The view model keeps flash mode as an ordinal; three taps cycle OFF to ON to AUTO and
        // back to OFF.
        assertEquals(FlashMode.OFF.ordinal, viewModel.flashMode.value)
        flash.performClick(); assertEquals(FlashMode.ON.ordinal, viewModel.flashMode.value)
        flash.performClick(); assertEquals(FlashMode.AUTO.ordinal, viewModel.flashMode.value)
        flash.performClick(); assertEquals(FlashMode.OFF.ordinal, viewModel.flashMode.value)
        rule.onNodeWithContentDescription("Flip Camera").performClick()
        // One tap of Flip Camera gives FRONT.
        assertEquals(CameraFacing.FRONT.ordinal, viewModel.cameraFacing.value)

        // No camera here: the image comes in the way the capture callback hands it on.
        capture()
        rule.onNodeWithContentDescription("Captured Image").assertIsDisplayed()
        rule.onNodeWithContentDescription("Send").assertIsDisplayed()
    }

    @Test
    fun permissionHandlerComposedOnAShownScreenAsksForTheCamera() {
        var granted: Boolean? = null
        lateinit var handler: CameraPermissionHandler
        // Only the handler is composed, with no screen or signed-in user.
        rule.setContent { handler = rememberCameraPermissionHandler { granted = it } }
        rule.runOnUiThread { handler.requestCameraPermission() }
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // The result arrives during the onRequestPermissionsResult call, so granted is set by the
        // time runOnUiThread returns.
        assertEquals(true, granted)
    }

    @Test
    fun pickFromGallery() {
        signUp("ben")
        showScreen()
        rule.onNodeWithContentDescription("Gallery").performClick()
        rule.waitForIdle()
        // A real PNG in the cache directory, so the returned Uri points at a readable file.
        val file = File(rule.activity.cacheDir, "picked.png")
        file.outputStream().use { redBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The Gallery tap started an activity for result; its intent is used to send the result
        // back to the launcher that asked.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        rule.runOnUiThread {
            shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        settle()
        rule.onNodeWithContentDescription("Captured Image").assertIsDisplayed()
    }

    @Test
    fun captionUpTo30CharactersAndReset() {
        signUp("cai")
        showScreen()
        capture()
        val caption = rule.onNodeWithText("Add a caption")
        caption.performTextInput("a".repeat(30))
        rule.onNodeWithText("30/30").assertIsDisplayed()
        // A 31st character is refused, so the field still shows exactly 30 a's.
        rule.onNodeWithText("a".repeat(30)).performTextInput("b")
        rule.onNodeWithText("a".repeat(30)).assertIsDisplayed()

        // Reset clears the captured image and brings back the camera view with its Gallery
        // control.
        rule.onNodeWithContentDescription("Reset").performClick()
        settle()
        assertNull(viewModel.capturedImage.value)
        rule.onNodeWithContentDescription("Gallery").assertIsDisplayed()
    }

    @Test
    fun sendWithoutFriends_uploadsAndOffersThePost() {
        val me = signUp("dan")
        // Granted before composition, so the screen opens with camera access already allowed.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        showScreen()
        capture()
        rule.onNodeWithContentDescription("Send").performClick()
        settleUntil { viewModel.showPostSharingSheet.value }
        val post = runBlocking { firestore.getUserPosts(me).getOrThrow() }.single()
        // The whole stored url must be the uid, a dash, digits and ".jpg"; the url is also the
        // failure message.
        assertTrue(post.storageUrl, Regex("$me-\\d+\\.jpg").matches(post.storageUrl))
        rule.onNodeWithText("Share this post with\nyour friends").assertIsDisplayed()
        // A finished upload counts as one completed flow of the header's progress messages.
        assertEquals(1, runBlocking { koin.get<PreferencesRepository>().getProgressMessageCount() })
    }

    @Test
    fun afterTwoFinishedFlowsTheHeaderStaysHidden() {
        signUp("hal")
        // Two finished flows are recorded before the screen opens.
        runBlocking { repeat(2) { koin.get<PreferencesRepository>().incrementProgressMessageCount() } }
        showScreen()
        capture()
        settleUntil { viewModel.progressMessage.value == null }
        assertNull(viewModel.progressMessage.value)
    }

    @Test
    fun sendToChosenFriend_reachesTheirFeed() {
        val friend = signUp("eve")
        val me = signUp("fay")
        runBlocking {
            // Fay creates a code, Eve signs in and redeems it, which connects them, and Fay signs
            // back in to send the post.
            val code = firestore.generateAndStoreInviteCode(me, null).getOrThrow()
            signIn(friend)
            assertTrue(firestore.processInvite(firestore.getInviteCodeDetails(code).getOrThrow()))
            signIn(me)
        }
        showScreen()
        capture()
        rule.onNodeWithContentDescription("Send").performClick()
        settle()
        // With a friend connected, Send opens a chooser instead of uploading at once.
        rule.onNodeWithText("Everyone").assertIsDisplayed()
        // Everyone chooses every friend, and tapped again, none.
        rule.onNodeWithText("Everyone").performClick()
        rule.onNodeWithText("Everyone").performClick()
        // With no friend chosen, the chooser's Send is disabled.
        rule.onNodeWithText("Send").assertIsNotEnabled()
        rule.onNodeWithText("eve").performClick()
        rule.onNodeWithText("Send").performClick()
        settleUntil { viewModel.showPostSharingSheet.value }
        rule.onNodeWithText("Share this post with\nyour friends").assertIsDisplayed()
        // Signs in as Eve to read her feed, which must hold exactly this post.
        val shared = runBlocking { signIn(friend); firestore.getPostsSharedWithUserFromConnections(friend).getOrThrow() }
        assertEquals(viewModel.postId.value, shared.single().id)
    }

    @Test
    fun shareInviteOnWhatsApp() {
        signUp("gus")
        showScreen()
        rule.onNodeWithContentDescription("Add Friend").performClick()
        settle()
        // Filled in by the Add Friend tap.
        val code = viewModel.cachedFriendInviteCode.value!!
        assertTrue(code, Regex("\\d{6}").matches(code))
        // WhatsApp appears in both sheets, so only the displayed copy is tapped.
        onDisplayedText("WhatsApp").performClick()
        settle()
        val sent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        // The share intent names WhatsApp's package and carries the code in its text.
        assertEquals("com.whatsapp", sent.`package`)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Invite code : $code."))

        // Skip closes the social sharing sheet.
        onDisplayedText("Skip").performClick()
        settle()
        assertFalse(viewModel.showSocialSharingSheet.value)
    }
}
