/*
 * Tests the notification permission bottom sheet as MainActivity content, in two cases. When
 * ActivityProvider holds no activity, Enable falls back to manual steps, and Open Settings starts
 * the app's notification settings. When a new MainActivity has just been launched, Enable asks for
 * POST_NOTIFICATIONS, and a granted answer reaches
 * NotificationPermissionHelper.isPermissionGranted. showSheet reads the mutable scenario, so once
 * it is reassigned the sheet goes onto the new activity.
 */
package org.elleria.peers.ui.common

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.elleria.peers.ActivityProvider
import org.elleria.peers.MainActivity
import org.elleria.peers.ManifestProvidersRule
import org.elleria.peers.pointComposeAtThisKoin
import org.elleria.peers.service.NotificationPermissionHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationPermissionBottomSheetTest {
    /**
     * Order 0 wraps order 1, so the providers are set up before the compose rule and torn down
     * after it.
     */
    @get:Rule(order = 0) val providers = ManifestProvidersRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @After
    fun tearDown() {
        stopKoin()
        pointComposeAtThisKoin() // the next composition reads the next test's Koin
    }

    @Test
    fun enableAsksThroughMainActivityElseLeadsToTheAppNotificationSettings() {
        // Called before the launch so that MainActivity's compositions read this test's Koin.
        pointComposeAtThisKoin()
        val first = ActivityScenario.launch(MainActivity::class.java)
        var scenario = first
        // Counts onDismiss calls; each of the two branches should dismiss the sheet once, giving 1
        // and then 2.
        var dismissed = 0
        fun showSheet() = scenario.onActivity { it.setContent { NotificationPermissionBottomSheet(onDismiss = { dismissed++ }) } }
        // The test starts with the permission not yet granted.
        assertEquals(false, NotificationPermissionHelper.isPermissionGranted.value)

        // no activity to ask through: the manual steps, then the app's notification settings
        showSheet()
        // The launched activity is saved so it can be put back after the Enable tap.
        val activity = ActivityProvider.activity!!
        ActivityProvider.clearActivity()
        compose.onNodeWithText("Enable").performClick()
        // Put back straight after Enable, so only that tap sees no activity and Open Settings has
        // one to start from.
        ActivityProvider.activity = activity
        compose.onNodeWithText("Open Settings").performClick()
        // The settings screen is started from the saved activity, so its shadow records the
        // intent.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(activity.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals(1, dismissed)

        // A notification's tap starts a new MainActivity and the old one ends; the new one's launcher asks, and the
        // answer reaches the state flow
        scenario = ActivityScenario.launch(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        first.close()
        showSheet()
        compose.onNodeWithText("Enable").performClick()
        // The grant is applied both to the application's shadow and through
        // onRequestPermissionsResult, so a later permission check and the result callback agree.
        scenario.onActivity { main ->
            val request = shadowOf(main).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            shadowOf(main.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // Lets the result reach the state flow and close the sheet before the counts are read.
        compose.waitForIdle()
        assertEquals(2, dismissed)
        assertEquals(true, NotificationPermissionHelper.isPermissionGranted.value)
        scenario.close()
    }
}
