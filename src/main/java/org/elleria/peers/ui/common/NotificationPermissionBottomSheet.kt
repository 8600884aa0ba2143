/*
 * Shows a bottom-anchored prompt asking the user to turn on notifications, with a fallback dialog
 * that walks them through the device settings. The sheet is drawn inside a full-width Dialog whose
 * content is a dimmed full-screen Box with a panel aligned to its bottom edge. Tapping Enable asks
 * NotificationPermissionHelper to request the permission. A true result closes the sheet through
 * onDismiss, while false sets a remembered flag that composes ManualNotificationSettingsDialog
 * alongside the still-open sheet. Every way out (Later, back, outside tap, Open Settings or
 * Cancel) ends in the caller's onDismiss, and the sheet has no visibility state of its own, so the
 * caller must stop composing it when that callback fires.
 */
package org.elleria.peers.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.service.NotificationPermissionHelper
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.PrimaryGreen
import org.elleria.peers.theme.SecondaryLightGray
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.notificationImage

/**
 * The println runs on every recomposition, not only on first display, so the log line can repeat
 * while the sheet stays open.
 */
@Composable
fun NotificationPermissionBottomSheet(onDismiss: () -> Unit) {
    // Debug logging for bottom sheet
    println("DEBUG_PERMISSION: NotificationPermissionBottomSheet rendering...")

    // Starts false and is set true only when the permission request reports failure; closing the
    // manual dialog resets it. Because it is a remembered MutableState, the remembered click
    // lambdas below write to this same holder across recompositions.
    var showManualSettingsDialog by remember { mutableStateOf(false) }

    // usePlatformDefaultWidth = false removes the platform width cap so the Box below can fill the
    // window and paint its own scrim. The dismiss lambda is remembered with onDismiss as its key,
    // so it is rebuilt whenever the caller passes a new callback.
    Dialog(
        remember(onDismiss) { {
            // The message mentions an outside click, but this lambda also runs on a back press
            // because dismissOnBackPress is true.
            println("DEBUG_PERMISSION: Dialog dismissed via outside click")
            onDismiss()
        } },
        DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        // Covers the whole dialog window with black at 50% alpha and aligns its child to
        // BottomCenter, which is what makes the panel look like a bottom sheet over dimmed
        // content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f)),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Takes 55% of the available height (for example 440dp on an 800dp window) and rounds
            // only the top corners, so the panel sits flush against the bottom edge.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.55f)
                    .background(
                        Color(0xFF181818),
                        RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                    )
                    .padding(LocalAppDimens.current.pad16),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                //small line on top of screen
                Box(
                    modifier = Modifier
                        .background(
                            color = SecondaryLightGray,
                            shape = RoundedCornerShape(50)
                        )
                        .height(LocalAppDimens.current.small1)
                        .width(LocalAppDimens.current.boxWidth145)
                )
                Spacer(modifier = Modifier.height(LocalAppDimens.current.small1))
                Text(
                    text = "Notifications",
                    color = Color.White,
                    fontSize = MaterialTheme.typography.displaySmall.fontSize,
                    fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical25))
                // SpaceEvenly splits the leftover width equally around the image and the text,
                // keeping the pair centred however wide the text turns out.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = LocalAppDimens.current.small1
                        ),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Image with circular shape and scaling
                    Image(
                        painter = painterResource(Res.drawable.notificationImage),
                        contentDescription = "Notification",
                        modifier = Modifier
                            .clip(CircleShape)
                            .size(LocalAppDimens.current.logo100),
                        contentScale = ContentScale.Crop
                    )

                    // The explicit newline fixes where the line breaks instead of leaving it to
                    // the available width.
                    Text(
                        text = "Get real time update from\nyour friends",
                        color = Color.White,
                        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                        textAlign = TextAlign.Center
                    )
                }
                Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical50))
                // The Boolean from requestNotificationPermission picks the branch. True is treated
                // as the system prompt being on its way, so the sheet closes. False keeps the
                // sheet open and raises the manual-settings dialog instead.
                Button(
                    onClick = remember(onDismiss) {
                        {
                        println("DEBUG_PERMISSION: Enable button clicked")
                        val permissionRequestSuccessful = NotificationPermissionHelper.requestNotificationPermission()

                        if (!permissionRequestSuccessful) {
                            println("DEBUG_PERMISSION: Permission request failed, showing manual settings")
                            // onDismiss is deliberately not called here, so the sheet stays
                            // composed beneath the manual dialog; closing that dialog is what
                            // tears down both.
                            showManualSettingsDialog = true
                        } else {
                            println("DEBUG_PERMISSION: Permission dialog shown, dismissing bottom sheet")
                            // Permission dialog will be shown, just dismiss the bottom sheet
                            onDismiss()
                        }
                        }
                    },
                    modifier = Modifier.height(LocalAppDimens.current.height50),
                    shape = RoundedCornerShape(topStart = 10.dp, bottomEnd = 10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PrimaryGreen)
                ) {
                    Text("Enable")

                }
                // The transparent container makes Later render as bare text under Enable. It
                // closes the sheet without requesting anything.
                Button(onClick = remember(onDismiss) { {
                    println("DEBUG_PERMISSION: Later button clicked")
                    onDismiss()
                } }, colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent)) {
                    Text("Later")
                }
            }
        }
    }

    // Show manual settings instructions dialog if needed
    if (showManualSettingsDialog) {
        // This check sits outside the sheet's Dialog content, so the manual dialog opens as its
        // own window rather than as a child of the sheet.
        println("DEBUG_PERMISSION: Showing manual settings dialog")
        ManualNotificationSettingsDialog(
            onDismiss = remember(onDismiss) { {
                println("DEBUG_PERMISSION: Manual settings dialog dismissed")
                // Clearing the flag before calling onDismiss matters if the caller keeps this
                // composable in the tree; without the reset the manual dialog would reappear on
                // the next composition.
                showManualSettingsDialog = false
                // onDismiss here is the caller's callback, so every close of the manual dialog
                // also hides the bottom sheet.
                onDismiss() // Close the main bottom sheet too
            } }
        )
    }
}

/**
 * Holds no state. Every close, including outside taps and back presses through the Dialog's
 * default properties, goes through the onDismiss it is given.
 */
@Composable
fun ManualNotificationSettingsDialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // The Card fills the dialog width minus 16dp padding on each side. The inner Column paints
        // black using the same 16dp corner radius as the card.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            elevation = 8.dp
        ) {
            Column(
                modifier = Modifier
                    .background(
                        color = Color.Black,
                        shape = RoundedCornerShape(16.dp)
                    )
                    .padding(LocalAppDimens.current.pad16),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(LocalAppDimens.current.small1)
            ) {
                Text(
                    text = "Enable Notifications",
                    color = Color.White,
                    fontSize = MaterialTheme.typography.headlineMedium.fontSize,
                    fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                )

                Text(
                    text = "To receive notifications from your friends, please enable them in your device Settings:",
                    color = Color.White,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                    fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                    textAlign = TextAlign.Center
                )

                // The steps sit in a nested full-width Column aligned to Start, so the numbered
                // list reads as a list while the title and intro above stay centred.
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(LocalAppDimens.current.xSmall4),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = LocalAppDimens.current.small1)
                ) {
                    // The steps are fixed strings, and the app name in step 2 is written out
                    // literally rather than read from a resource.
                    Text("1. Open Settings", color = Color.White, fontFamily = FontFamily(Font(Res.font.Nunito_Medium)))
                    Text("2. Find and tap on 'Peers'", color = Color.White, fontFamily = FontFamily(Font(Res.font.Nunito_Medium)))
                    Text("3. Tap on 'Notifications'", color = Color.White, fontFamily = FontFamily(Font(Res.font.Nunito_Medium)))
                    Text("4. Enable 'Allow Notifications'", color = Color.White, fontFamily = FontFamily(Font(Res.font.Nunito_Medium)))
                }

                // Both buttons take weight 1f, so each gets half of the row width that remains
                // after the spacedBy gap.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(LocalAppDimens.current.small1),
                    modifier = Modifier.fillMaxWidth()
                        .padding(top = LocalAppDimens.current.vertical35),
                ) {
                    Button(
                         onClick = remember(onDismiss) {
                             {
                             // Settings are requested first and onDismiss follows at once. In the
                             // bottom-sheet flow that onDismiss also clears the flag and closes
                             // the sheet, so both dialogs go away as the settings screen is
                             // launched.
                             NotificationPermissionHelper.openAppNotificationSettings()
                             onDismiss()
                             }
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryGreen)
                    ) {
                        Text("Open Settings", fontFamily = FontFamily(Font(Res.font.Nunito_Medium)))
                    }

                    // Cancel passes onDismiss straight through, so it closes the dialog exactly
                    // like an outside tap does, without opening settings.
                    OutlinedButton(
                         onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(contentColor = PrimaryGreen)
                    ) {
                        Text("Cancel", fontFamily = FontFamily(Font(Res.font.Nunito_Medium)))
                    }
                }
            }
        }
    }
}
