/*
 * Shows a full-screen dimmed overlay with a centered card that lists four steps for adding a
 * home-screen widget. It reports a screen view to the analytics view model when it enters
 * composition. It has two exits: a close button that calls onDismiss and an Add button that calls
 * onNavigateToHomeScreen, and both also log an analytics event. The popup does not decide whether
 * it stays visible; it only passes clicks back to the caller. Every event string is built from
 * screenName, so the screen view and both click events share the same prefix.
 */
package org.elleria.peers.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.Font
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.PrimaryBlack
import org.elleria.peers.theme.PrimaryGreen
import org.elleria.peers.theme.SecondaryLightGray
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import peers.composeapp.generated.resources.Nunito_Bold
import peers.composeapp.generated.resources.Res

/**
 * The caller must remove this composable from composition in response to onDismiss or
 * onNavigateToHomeScreen, because nothing in here hides it.
 */
@Composable
fun WidgetInstructionsPopup(
    onDismiss: () -> Unit,
    analyticsViewModel: AnalyticsViewModel,
    onNavigateToHomeScreen: () -> Unit
) {
    // Screen view tracking
    val screenName = "WidgetInstructions"
    // The key Unit never changes, so the screen view is logged once each time the popup enters
    // composition and not again on recomposition; it is logged again if the popup is removed and
    // shown later.
    LaunchedEffect(Unit) {
        analyticsViewModel.logScreenView(screenName)
    }
    // This box fills the screen and tints it black at 70% alpha behind the card; it has no click
    // handler, so tapping the dimmed area does not call onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PrimaryBlack.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center
    ) {
        // The padding comes after fillMaxWidth(0.9f), so the visible card is 90% of the available
        // width minus pad16 on each side. The disabled colors match the enabled ones, so the card
        // looks the same in either state.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .padding(LocalAppDimens.current.pad16),
            shape = RoundedCornerShape(16.dp),
            colors = CardColors(
                containerColor = SecondaryLightGray,
                contentColor = Color.White,
                disabledContainerColor = SecondaryLightGray,
                disabledContentColor = Color.White
            )


        ) {
            // This is keyed on onDismiss and analyticsViewModel, so the same lambda instance is
            // reused across recompositions until one of them changes. The popup is dismissed first
            // and the close event is logged after.
            val closeClick = remember(onDismiss, analyticsViewModel) {
                {
                    onDismiss()
                    analyticsViewModel.logEvent("$screenName close clicked")

                } }
            // The column holds the header row, the step list and the Add button row, top to
            // bottom, centered horizontally.
            Column(
                modifier = Modifier.padding(LocalAppDimens.current.pad16),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Close button and title
                Row(
                    modifier = Modifier
                        .fillMaxWidth(0.98f),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {

                    // Invisible placeholder balancing the close button
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .size(LocalAppDimens.current.icon35)
                            .background(Color.Transparent),
                        contentAlignment = Alignment.Center
                    ) {
                        // The box and icon match the close button's size but are fully
                        // transparent. With SpaceBetween, this balances the row so the title sits
                        // in the true center rather than shifted left.
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "close",
                            tint = Color.Transparent
                        )
                    }
                    // The title is centered by the equal-sized boxes on either side; textAlign
                    // only has a visible effect if the text wraps onto more lines.
                    Text(
                        text = "How to add",
                        color = Color.White,
                        fontSize = MaterialTheme.typography.headlineLarge.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Bold)),
                        textAlign = TextAlign.Center
                    )
                    // Close button
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .size(LocalAppDimens.current.icon35)
                            .background(Color(0xFF4E4E4E))
                            .clickable { closeClick() },
                        contentAlignment = Alignment.Center
                    ) {
                        // This is the only clickable element in the header; the whole 35-size
                        // circle is the tap target, not just the icon.
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "close",
                            tint = Color.White
                        )
                    }

                }

                // Instructions
                Spacer(modifier = Modifier.height(LocalAppDimens.current.pad16))
                // The steps are left-aligned within a column inset by small1, while the parent
                // column centers everything else.
                Column(modifier = Modifier.padding(
                    horizontal = LocalAppDimens.current.small1
                ), horizontalAlignment = Alignment.Start) {
                    // The step numbers are part of the literal strings, so adding, removing or
                    // reordering a step means renumbering the texts by hand.
                    Text(
                        text = "1. Long press on an empty area of your home screen",
                        color = Color.White,
                        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Bold)),
                        textAlign = TextAlign.Start
                    )
                    // The same extraSmall gap separates each pair of steps, giving three gaps for
                    // four steps.
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.extraSmall))
                    Text(
                        text = "2. Tap on 'Widgets'",
                        color = Color.White,
                        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Bold)),
                        textAlign = TextAlign.Start
                    )
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.extraSmall))
                    Text(
                        text = "3. Find and select our app",
                        color = Color.White,
                        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Bold)),
                        textAlign = TextAlign.Start
                    )
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.extraSmall))
                    Text(
                        text = "4. Drag the widget to your home screen",
                        color = Color.White,
                        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Bold)),
                        textAlign = TextAlign.Start
                    )
                }

                // A larger vertical25 gap separates the step list from the action button.
                Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical25))
 // The row fills the width and uses Arrangement.Center, so the single button sits horizontally
 // centered.
 Row(
                     modifier = Modifier
                     .fillMaxWidth(),
                 horizontalArrangement = Arrangement.Center,
                 verticalAlignment = Alignment.Top
             ) {
                 // This is keyed on analyticsViewModel and onNavigateToHomeScreen. Unlike
                 // closeClick, it logs the event before invoking the callback.
                 val navigateClick = remember(analyticsViewModel, onNavigateToHomeScreen) {
                     {
                         analyticsViewModel.logEvent("$screenName Add clicked")
                         onNavigateToHomeScreen()
                     }
                 }
                 // Only the top-start and bottom-end corners are rounded to 10dp, and the other
                 // two are square. Only containerColor is overridden; the remaining button colors
                 // come from ButtonDefaults.
                 Button(
                    onClick =  navigateClick ,
                    modifier = Modifier,
                    shape = RoundedCornerShape(
                        topStart = 10.dp,
                        topEnd = 0.dp,
                        bottomEnd = 10.dp,
                        bottomStart = 0.dp
                    ),

                    colors = ButtonDefaults.buttonColors(
                        containerColor = PrimaryGreen
                    )
                ) {
                    // This padding is added on top of the Button's own default content padding,
                    // which enlarges the button around the label.
                    Text(
                        "Add",
                        fontFamily = FontFamily(Font(Res.font.Nunito_Bold)),
                        color = Color.White,
                        modifier = Modifier.padding(
                            horizontal = LocalAppDimens.current.pad16,
                            vertical = LocalAppDimens.current.small2_2
                        )
                    )
                }
            }
            }
        }
    }
}
