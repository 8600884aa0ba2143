package org.elleria.peers.ui.imagePicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.runBlocking
import org.elleria.peers.ActivityProvider
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.service.SharedImage
import org.elleria.peers.theme.DimenTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePickerScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var viewModel: ImagePickerViewModel
    private val firestore: FirebaseFirestoreService get() = GlobalContext.get().get()

    private fun signUp(name: String): String = runBlocking {
        val user = Firebase.auth.createUserWithEmailAndPassword("$name${System.nanoTime()}@example.com", "secret12").user!!
        firestore.createUser(FirestoreUser(uid = user.uid, userName = name, email = user.email ?: ""))
        user.uid
    }

    private fun showScreen() {
        ActivityProvider.activity = rule.activity
        rule.setContent {
            MaterialTheme {
                DimenTheme {
                    viewModel = koinViewModel()
                    ImagePickerScreen(rememberNavController(), viewModel)
                }
            }
        }
        settle()
    }

    /** Runs the main looper on past the view model's waits (the upload waits 1.5 s for the post). */
    private fun settle(seconds: Long = 2) {
        rule.waitForIdle()
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
        rule.waitForIdle()
    }

    private fun redBitmap(): Bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }

    private fun capture() {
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
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        settle()
        assertTrue(viewModel.cameraPermissionGranted.value)

        val flash = rule.onNodeWithContentDescription("Toggle Flash")
        assertEquals(FlashMode.OFF.ordinal, viewModel.flashMode.value)
        flash.performClick(); assertEquals(FlashMode.ON.ordinal, viewModel.flashMode.value)
        flash.performClick(); assertEquals(FlashMode.AUTO.ordinal, viewModel.flashMode.value)
        flash.performClick(); assertEquals(FlashMode.OFF.ordinal, viewModel.flashMode.value)
        rule.onNodeWithContentDescription("Flip Camera").performClick()
        assertEquals(CameraFacing.FRONT.ordinal, viewModel.cameraFacing.value)

        // No camera here: the image comes in the way the capture callback hands it on.
        capture()
        rule.onNodeWithContentDescription("Captured Image").assertIsDisplayed()
        rule.onNodeWithContentDescription("Send").assertIsDisplayed()
    }

    @Test
    fun pickFromGallery() {
        signUp("ben")
        showScreen()
        rule.onNodeWithContentDescription("Gallery").performClick()
        rule.waitForIdle()
        val file = File(rule.activity.cacheDir, "picked.png")
        file.outputStream().use { redBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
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
        rule.onNodeWithText("a".repeat(30)).performTextInput("b")
        rule.onNodeWithText("a".repeat(30)).assertIsDisplayed()

        rule.onNodeWithContentDescription("Reset").performClick()
        settle()
        assertNull(viewModel.capturedImage.value)
        rule.onNodeWithContentDescription("Gallery").assertIsDisplayed()
    }

    @Test
    fun sendWithoutFriends_uploadsAndOffersThePost() {
        val me = signUp("dan")
        showScreen()
        capture()
        rule.onNodeWithContentDescription("Send").performClick()
        settle()
        val post = runBlocking { firestore.getUserPosts(me).getOrThrow() }.single()
        assertTrue(post.storageUrl, Regex("$me-\\d+\\.jpg").matches(post.storageUrl))
        rule.onNodeWithText("Share this post with\nyour friends").assertIsDisplayed()
    }

    @Test
    fun sendToChosenFriend_reachesTheirFeed() {
        val friend = signUp("eve")
        val me = signUp("fay")
        runBlocking {
            val code = firestore.generateAndStoreInviteCode(me, null).getOrThrow()
            Firebase.auth.signOut()
            // TODO sign in as friend and redeem, then back as me
        }
        showScreen()
        capture()
        rule.onNodeWithContentDescription("Send").performClick()
        settle()
        rule.onNodeWithText("Everyone").assertIsDisplayed()
        rule.onNodeWithText("eve").performClick()
        rule.onNodeWithText("Send").performClick()
        settle()
        rule.onNodeWithText("Share this post with\nyour friends").assertIsDisplayed()
        val shared = runBlocking { firestore.getPostsSharedWithUserFromConnections(friend).getOrThrow() }
        assertEquals(viewModel.postId.value, shared.single().id)
    }

    @Test
    fun shareInviteOnWhatsApp() {
        signUp("gus")
        showScreen()
        rule.onNodeWithContentDescription("Add Friend").performClick()
        settle()
        val code = viewModel.cachedFriendInviteCode.value!!
        assertTrue(code, Regex("\\d{6}").matches(code))
        rule.onAllNodesWithText("WhatsApp").filterToOne(androidx.compose.ui.test.isDisplayed()).performClick()
        settle()
        val sent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.whatsapp", sent.`package`)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Invite code : $code."))
    }
}
