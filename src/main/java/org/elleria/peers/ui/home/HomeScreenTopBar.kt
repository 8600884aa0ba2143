/*
 * Draws the home screen's top bar: a row with an inert refresh button on the left, a rounded label
 * showing the current filter that opens a dropdown, and an add-friend image on the right. Whether
 * the dropdown is open lives in a MutableState owned by the caller. The label sets it to true, and
 * dismissing the menu or choosing an item sets it to false. Choosing an item logs an analytics
 * event and sets the filter on HomeViewModel. Tapping the image logs an event and asks
 * ImagePickerViewModel for a friend invite.
 */
package org.elleria.peers.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.theme.secondaryLightGray
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.imagePicker.ImagePickerViewModel
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.add_friend

/**
 * The caller must keep selectedOption matching the filter on viewModel, because the label shows
 * selectedOption as given and never reads the view model.
 */
@Composable
internal fun HomeScreenTopBar(
    modifier: Modifier,
    analyticsViewModel: AnalyticsViewModel,
    imageViewModel: ImagePickerViewModel,
    expanded: MutableState<Boolean>,
    selectedOption: String,
    options: List<String>,
    viewModel: HomeViewModel,
    screenName: String,
) {
    // SpaceBetween places the three children at the start, centre and end. The two padding calls
    // stack, so the bottom inset is pad16 plus small1.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(primaryBlack)
            .padding(localAppDimens.current.pad16)
            .padding(bottom = localAppDimens.current.small1),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With enabled set to false the button takes no clicks, so the debug print never runs. Its
        // transparent icon still takes up a slot at the start of the row.
        IconButton(
            onClick = {
                println("DEBUG_HOMESCREEN_ACTION: Manual refresh clicked")
            },
            modifier = Modifier.size(localAppDimens.current.icon35),
            enabled = false
        ) { Icon(Icons.Default.Refresh, contentDescription = "Refresh Home Screen", tint = Color.Transparent, modifier = Modifier.size(localAppDimens.current.icon20)) }

        // The caller's modifier is applied only to this centre column, not to the outer row.
        Column(
            modifier = modifier.background(Color.Transparent),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
            ) {
            // Selected option label and dropdown arrow
            Row(
                modifier =
                    Modifier.clip(RoundedCornerShape(24.dp))
                        .background(secondaryLightGray)
                        .padding(
                            horizontal = localAppDimens.current.pad16,
                            vertical = localAppDimens.current.small1
                        )
                        .clickable { expanded.value = true },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The text is white on secondaryLightGray, in Nunito Medium at the theme's
                // headlineSmall size.
                Text(
                    selectedOption,
                    color = Color.White,
                    fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                    fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                )
                Spacer(modifier = Modifier.width(localAppDimens.current.small1))
                Icon(
                    Icons.Default.KeyboardArrowDown,
                    contentDescription = "Filter",
                    modifier = Modifier.size(localAppDimens.current.size25),
                    tint = Color.White,
                )
            }
            Spacer(modifier = Modifier.height(localAppDimens.current.extraSmall))

            // Dropdown menu with a dynamic width that adjusts to the content size
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = {
                    expanded.value = false
                },
                modifier =
                Modifier.background(secondaryLightGray).wrapContentWidth(),
                content = {
                    HomeScreenDropdownContent(
                        options = options,
                        analyticsViewModel = analyticsViewModel,
                        viewModel = viewModel,
                        screenName = screenName,
                        expanded = expanded
                    )
                },
            )
        }
        // The image is a fixed logo50 square, and a tap on it goes through onAddFriendClick.
        Image(
            painter = painterResource(Res.drawable.add_friend),
            contentDescription = "Add Friend",
            modifier =
                Modifier
                    .size(localAppDimens.current.logo50)
                    .clickable { onAddFriendClick(analyticsViewModel, screenName, imageViewModel) },
        )
    }
}

/**
 * Logs the analytics event first and then triggers invite generation. For example, a screenName of
 * "Home" gives the event "Home add frnd clicked".
 */
private fun onAddFriendClick(analyticsViewModel: AnalyticsViewModel, screenName: String, imageViewModel: ImagePickerViewModel) {
    println("DEBUG_UI: Add friend icon clicked")
    analyticsViewModel.logEvent("$screenName add frnd clicked")
    imageViewModel.generateFriendInvite()
}

/**
 * One item per option; choosing one sets the feed filter and closes the menu.
 */
@Composable
internal fun HomeScreenDropdownContent(
    options: List<String>,
    analyticsViewModel: AnalyticsViewModel,
    viewModel: HomeViewModel,
    screenName: String,
    expanded: MutableState<Boolean>
) {
    // Only an option exactly equal to "My Activity" maps to MY_ACTIVITY; every other string maps
    // to EVERYONE_ACTIVITY. An empty options list leaves the menu with no items. The logged event
    // joins the screen name, "filter" and the option, so "Home" with "My Activity" gives "Home
    // filter My Activity". The filter is set before the menu closes.
    options.forEach { option ->
        DropdownMenuItem(
            text = { Text(option, color = Color.White, fontFamily = FontFamily(Font(Res.font.Nunito_Medium))) },
            onClick = {
                analyticsViewModel.logEvent("$screenName filter $option")
                viewModel.setFilter(if (option == "My Activity") ActivityFilter.MY_ACTIVITY else ActivityFilter.EVERYONE_ACTIVITY)
                expanded.value = false
            }
        )
    }
}
