/*
 * Hosts the Compose app and keeps the splash screen up until the App composable reports that
 * navigation is ready, then opens an optional DESTINATION extra at most once. At creation it
 * copies post extras from the launching intent into ImageFullScreenData, registers itself with
 * ActivityProvider, ActivityManager and the Google auth helper, and registers the permission
 * launchers. Notification and camera results are written to PermissionManager, and notification
 * results also go through NotificationPermissionHelper. The launchers are assigned in onCreate, so
 * the public request methods only work after it. The launch intent and later intents from
 * onNewIntent are passed to DeepLinkManager.
 */
package org.elleria.peers

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.elleria.peers.androidUtils.ActivityManager
import org.elleria.peers.deeplink.DeepLinkManager
import org.elleria.peers.navigation.ImageFullScreenData
import org.elleria.peers.navigation.NavControllerProvider
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.service.NotificationPermissionHelper
import org.elleria.peers.service.PermissionManager
import org.elleria.peers.service.PlatformGoogleAuth

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Process-wide holder written through setNavController; the navigation callback in
         * onCreate reads NavControllerProvider, not this field.
         */
        private var navController: NavController? = null

        fun setNavController(controller: NavController) {
            navController = controller
        }

        fun getNavController(): NavController? {
            return navController
        }
    }

    /**
     * Polled by the splash keep-on-screen condition; only the onNavigationReady callback sets it
     * to true, so the splash stays until App calls that callback.
     */
    private var isNavigationReady = false
    /**
     * Assigned in every onCreate; calling requestCameraPermission before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var requestCameraPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Assigned only on API 33 and above; requestNotificationPermission checks the same version, so
     * it never reads this property when it was left unassigned.
     */
    private lateinit var requestNotificationPermissionLauncher: ActivityResultLauncher<String>

    private val platformGoogleAuth: PlatformGoogleAuth by inject()
    private val deepLinkManager: DeepLinkManager by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen library requires; the lambda is
        // re-evaluated while frames are drawn.
        installSplashScreen().setKeepOnScreenCondition {
            !isNavigationReady
        }
        super.onCreate(savedInstanceState)
        FacebookSdk.fullyInitialize()
        println("DEBUG_MAINACTIVITY: onCreate called")

        // Log the data of a launch from a notification
        val fromNotification = intent.getBooleanExtra("from_notification", false)
        // Only logs here and fills ImageFullScreenData; the block after the camera setup assigns
        // the same fields for every launch.
        if (fromNotification) {
            println("DEBUG_NOTIFICATION_INTENT: ========== NOTIFICATION LAUNCH ==========")
            println("DEBUG_NOTIFICATION_INTENT: from_notification: true")

            val postId = intent.getStringExtra("POST_ID")
            val imageUrl = intent.getStringExtra("IMAGE_URL")
            val username = intent.getStringExtra("USERNAME")

            println("DEBUG_NOTIFICATION_INTENT: POST_ID extracted: '$postId'")
            println("DEBUG_NOTIFICATION_INTENT: IMAGE_URL extracted: '$imageUrl'")
            println("DEBUG_NOTIFICATION_INTENT: USERNAME extracted: '$username'")

            // All three extras must be non-empty; if any is null or empty, nothing is stored here.
            if (!postId.isNullOrEmpty() && !imageUrl.isNullOrEmpty() && !username.isNullOrEmpty()) {
                println("DEBUG_NOTIFICATION_INTENT: Setting ImageFullScreenData...")
                ImageFullScreenData.postId = postId
                ImageFullScreenData.imageUrl = imageUrl
                ImageFullScreenData.name = username

                println("DEBUG_NOTIFICATION_INTENT: ImageFullScreenData set:")
                println("DEBUG_NOTIFICATION_INTENT: - postId: '${ImageFullScreenData.postId}'")
                println("DEBUG_NOTIFICATION_INTENT: - imageUrl: '${ImageFullScreenData.imageUrl}'")
                println("DEBUG_NOTIFICATION_INTENT: - name: '${ImageFullScreenData.name}'")
            } else {
                println("DEBUG_NOTIFICATION_INTENT: ❌ Missing required data!")
                println("DEBUG_NOTIFICATION_INTENT: - postId isEmpty: ${postId.isNullOrEmpty()}")
                println("DEBUG_NOTIFICATION_INTENT: - imageUrl isEmpty: ${imageUrl.isNullOrEmpty()}")
                println("DEBUG_NOTIFICATION_INTENT: - username isEmpty: ${username.isNullOrEmpty()}")
            }
            println("DEBUG_NOTIFICATION_INTENT: ===============================================")
        }

        // Set up activity provider
        ActivityProvider.activity = this

        // Initialize the permission state flows early
        NotificationPermissionHelper.initializePermissionState()

        // Register activity for google auth
        platformGoogleAuth.registerForActivity(this)

        // Set current activity in ActivityManager
        ActivityManager.setCurrentActivity(this)

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so no launcher
        // is registered below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermissionLauncher = registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { isGranted ->
                println("DEBUG_MAINACTIVITY: Permission result received: $isGranted")
                PermissionManager.notificationPermissionGranted = isGranted
                NotificationPermissionHelper.notifyPermissionChanged(isGranted)

                // Re-check the state shortly after and correct it on mismatch
                CoroutineScope(Dispatchers.Main).launch {
                    delay(100)
                    val verificationCheck = NotificationPermissionHelper.isNotificationPermissionGranted()
                    println("DEBUG_MAINACTIVITY: Verification check after permission result: $verificationCheck")
                    if (verificationCheck != isGranted) {
                        println("DEBUG_MAINACTIVITY: Permission state mismatch, correcting...")
                        NotificationPermissionHelper.notifyPermissionChanged(verificationCheck)
                    }
                }
            }
        }
        // Publishes the state at startup, so observers have a value before any request is made.
        checkNotificationPermission()

        // Registers a camera permission launcher
        requestCameraPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                PermissionManager.cameraPermissionGranted = isGranted
            }
        checkCameraPermission()

        ActivityProvider.activity = this

        // Extract destination and post data from intent
        // The destination is navigated to once navigation is ready
        var pendingDestination = intent.getStringExtra("DESTINATION")

        // Handle post data if present
        val postId = intent.getStringExtra("POST_ID")
        val imageUrl = intent.getStringExtra("IMAGE_URL")
        val username = intent.getStringExtra("USERNAME")

        // If we have complete post data, store it
        if (!postId.isNullOrEmpty() && !imageUrl.isNullOrEmpty() && !username.isNullOrEmpty()) {
            // Initialize ImageFullScreenData
            ImageFullScreenData.postId = postId
            ImageFullScreenData.imageUrl = imageUrl
            ImageFullScreenData.name = username
        } else {
            // A start without a post opens none, whichever post this process showed last.
            ImageFullScreenData.postId = ""
        }

        // ImageFullScreenData is passed as the shared object itself, so the fields set above are
        // what App reads.
        setContent {
            App(
                onNavigationReady = {
                    isNavigationReady = true
                    pendingDestination?.let { destination ->
                        pendingDestination = null
                        // App hands its controller to NavControllerProvider; its graph is set
                        // once AppNavigation composes, which the first back stack entry shows.
                        val navController = NavControllerProvider.manager.getNavController() ?: return@let
                        lifecycleScope.launch {
                            navController.currentBackStackEntryFlow.first()
                            // Navigate to the destination route
                            navController.navigate(destination) {
                                // Pop up to HomeScreen, including it
                                popUpTo(NavRoutes.HomeScreen.route) {
                                    inclusive = true
                                }
                            }
                        }
                    }
                },
                imageFullScreenData = ImageFullScreenData
            )
        }

        // The success and failure callbacks are empty, so whatever the link leads to is handled
        // inside DeepLinkManager.
        processIntent(intent)
        AppEventsLogger.activateApp(application)
    }

    private fun processIntent(intent: Intent) {
        deepLinkManager.processIntent(
            intent = intent,
            onSuccess = {},
            onFailure = {}
        )
    }

    /**
     * Below API 33 notifications count as granted. Either way, the result goes to both
     * PermissionManager and the helper's listeners.
     */
    private fun checkNotificationPermission() {
        println("DEBUG_MAINACTIVITY: checkNotificationPermission called")
        val isGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        println("DEBUG_MAINACTIVITY: Permission check result: $isGranted")
        PermissionManager.notificationPermissionGranted = isGranted
        NotificationPermissionHelper.notifyPermissionChanged(isGranted)
    }

    /**
     * Does nothing below API 33, where no launcher exists.
     */
    fun requestNotificationPermission() {
        println("DEBUG_MAINACTIVITY: requestNotificationPermission called")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Only reads the current state; the system prompt appears only through
     * requestCameraPermission.
     */
    private fun checkCameraPermission() {
        val isGranted = ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        PermissionManager.cameraPermissionGranted = isGranted
    }

    fun requestCameraPermission() {
        requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    /**
     * setIntent makes getIntent return this intent from now on, but only deep-link processing runs
     * again; DESTINATION and post extras are read in onCreate alone.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Re-process deep link data for the new intent
        processIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clean up current activity reference if this is the current activity
        if (ActivityManager.getCurrentActivity() == this) {
            ActivityManager.clearCurrentActivity()
        }
        // Clean up activity reference, likewise only if it is still this one
        if (ActivityProvider.activity == this) ActivityProvider.clearActivity()
    }

    /**
     * Registers again on every resume, so ActivityManager points at this instance while it is in
     * the foreground.
     */
    override fun onResume() {
        super.onResume()
        // Update current activity reference
        ActivityManager.setCurrentActivity(this)

        // Log the current permission status
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only logged; unlike checkNotificationPermission, this value is not published.
            val isGranted = NotificationPermissionHelper.isNotificationPermissionGranted()
            println("DEBUG_MAINACTIVITY: onResume permission check: $isGranted")
        }
    }
}
