/*
 * Draws a black bottom bar with rounded top corners that stacks at most one coloured
 * call-to-action banner above a three-item navigation row. The banner is picked by an if/else
 * chain in a fixed order: the widget banner when the widget check says no widget is on the home
 * screen, else the notification banner while permission is false and the bar is not dismissed,
 * else the add-friends banner when permission is true, else no banner. Permission comes from a
 * collected flow and widget presence from a direct call. Each banner tap logs an analytics event
 * before running its action, and the row below selects pager pages or navigates by route.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.viewmodel.koinViewModel
import org.elleria.peers.navigation.BottomNavItem
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.service.NotificationPermissionHelper
import org.elleria.peers.service.WidgetUtil
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.camera
import peers.composeapp.generated.resources.chat
import peers.composeapp.generated.resources.grid

@Composable
fun BottomNavBar(
    navController: NavController,
    pagerState: PagerState? = null,
    onPageSelected: ((Int) -> Unit)? = null,
    onNotificationClick: (() -> Unit)? = null,
    onAddFriendsClick: (() -> Unit)? = null,
    analyticsViewModel: AnalyticsViewModel = koinViewModel()
) {
    // Get notification permission state - using flow directly in state for reactivity
    val notificationPermissionGranted by NotificationPermissionHelper.isPermissionGranted.collectAsState()
    
    // Track if notification bar was dismissed - do NOT reset on permission changes
    // Keep it true once it becomes true to prevent bar from showing again
    var isNotificationBarDismissed by remember {
        // Starts false and survives recomposition only while this composable stays in the
        // composition. The only writer is the permission effect below, which sets it to true and
        // never back to false. Once permission has been seen as granted, the notification banner
        // stays hidden even if permission is later reported as not granted.
        mutableStateOf(false)
    }
    
    // Track if widget is on home screen
    val isWidgetOnHomeScreen = WidgetUtil.isWidgetOnHomeScreen()
    // The widget check is a plain call made during composition, not a collected flow. Its result
    // is refreshed only when this composable recomposes for some other reason, such as a
    // permission change or a new pager page.
    val shouldShowWidgetBar = !isWidgetOnHomeScreen
    
    // Debug logging - track permission state changes
    LaunchedEffect(notificationPermissionGranted) {
        // Keyed on the permission value, so this runs once when first composed and again on every
        // change. It only prints, and changes no state.
        println("DEBUG_BOTTOM_NAV_PERMISSION: ========== PERMISSION STATE CHANGE ==========")
        println("DEBUG_BOTTOM_NAV_PERMISSION: notificationPermissionGranted = $notificationPermissionGranted")
        println("DEBUG_BOTTOM_NAV_PERMISSION: isNotificationBarDismissed = $isNotificationBarDismissed")
        println("DEBUG_BOTTOM_NAV_PERMISSION: =============================================")
    }
    
    // Debug logging - track widget state changes
    LaunchedEffect(shouldShowWidgetBar) {
        // Restarts only when the derived flag flips. The call printed below is a second, separate
        // read of the widget check made inside the effect.
        println("DEBUG_BOTTOM_NAV_WIDGET: ========== WIDGET STATE CHANGE ==========")
        println("DEBUG_BOTTOM_NAV_WIDGET: shouldShowWidgetBar = $shouldShowWidgetBar")
        println("DEBUG_BOTTOM_NAV_WIDGET: WidgetUtil.isWidgetOnHomeScreen() = ${WidgetUtil.isWidgetOnHomeScreen()}")
        println("DEBUG_BOTTOM_NAV_WIDGET: ==========================================")
    }
    
    // Log analytics when permission becomes granted
    // NOTE: isNotificationBarDismissed is NOT reset when permission state changes
    // Once dismissed, it stays dismissed to prevent bar from showing again
    LaunchedEffect(notificationPermissionGranted) {
        // This effect also runs on first composition, so one analytics event is logged each time
        // the bar enters the composition. Another is logged on every later change. For example,
        // false then true logs notiPermissionNotGranted, then notiPermissionGranted, and sets the
        // dismissed flag. The == true test sends any value other than true, including a null if
        // the flow can hold one, to the not-granted branch.
        if (notificationPermissionGranted == true) {
            println("DEBUG_BOTTOM_NAV_PERMISSION: Permission granted - hiding notification bar")
            // Log analytics when permission is granted
            analyticsViewModel.logEvent("BottomNav notiPermissionGranted")
            // Ensure notification bar is dismissed when permission is granted (but don't reset it if already true)
            isNotificationBarDismissed = true
        } else {
            // Log analytics when permission is not granted
            analyticsViewModel.logEvent("BottomNav notiPermissionNotGranted")
        }
    }
    
    // Track when notification bar dismissed state changes
    LaunchedEffect(isNotificationBarDismissed) {
        // Prints the starting value on first composition and again each time the flag changes.
        println("DEBUG_BOTTOM_NAV_DISMISSED: isNotificationBarDismissed changed to: $isNotificationBarDismissed")
    }
    
    // Show notification bar if notification permission is not granted and bar is not dismissed
    val shouldShowNotificationBar = notificationPermissionGranted == false && !isNotificationBarDismissed
    
    // Show add friends bar if notification permission is granted
    val shouldShowAddFriendsBar = notificationPermissionGranted == true
    
    // Debug logging for UI rendering
    LaunchedEffect(shouldShowWidgetBar, shouldShowNotificationBar, shouldShowAddFriendsBar, notificationPermissionGranted, isNotificationBarDismissed) {
        // Keyed on all five values, so any single change reprints the whole block. The priority
        // line describes the order of the if/else chain inside the Column below.
        println("DEBUG_BOTTOM_NAV_VISIBILITY: ========== BAR VISIBILITY LOGIC ==========")
        println("DEBUG_BOTTOM_NAV_VISIBILITY: shouldShowWidgetBar = $shouldShowWidgetBar")
        println("DEBUG_BOTTOM_NAV_VISIBILITY: notificationPermissionGranted = $notificationPermissionGranted")
        println("DEBUG_BOTTOM_NAV_VISIBILITY: isNotificationBarDismissed = $isNotificationBarDismissed")
        println("DEBUG_BOTTOM_NAV_VISIBILITY: shouldShowNotificationBar = $shouldShowNotificationBar")
        println("DEBUG_BOTTOM_NAV_VISIBILITY: shouldShowAddFriendsBar = $shouldShowAddFriendsBar")
        println("DEBUG_BOTTOM_NAV_VISIBILITY: Priority: Widget > Notification > Add Friends")
        println("DEBUG_BOTTOM_NAV_VISIBILITY: ======================================")
    }
    
    // List position is the page index: Grid is 0, Camera is 1 and Chat is 2. That index is
    // compared with pagerState.currentPage and passed to onPageSelected, so reordering entries
    // changes which page each icon selects and highlights.
    val list = listOf(
        BottomNavItem(
            icon = painterResource(Res.drawable.grid),
            title = "Grid",
            route = NavRoutes.HomeScreen.route
        ),
        BottomNavItem(
            icon = painterResource(Res.drawable.camera),
            title = "Camera",
            route = NavRoutes.CameraScreen.route
        ),
        BottomNavItem(
            icon = painterResource(Res.drawable.chat),
            title = "Chat",
            route = NavRoutes.HistoryScreen.route
        )
    )
    
    // Wrap everything in a Box with rounded top corners
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color.Black,
                shape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
            )
            .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
    ) {
        // The banner and the navigation row stack vertically. The bar is taller by height40
        // whenever one banner is shown and only navHeight tall when none applies, for example when
        // permission is false but the bar was already dismissed.
        Column {
            // Show widget bar if widget is not on home screen (highest priority)
            if (shouldShowWidgetBar) {
                // Remembered with analyticsViewModel as its key, so the same lambda instance
                // reaches clickable across recompositions. It is rebuilt only if a different view
                // model is passed in.
                val widgetBarClickHandler = remember(analyticsViewModel) {
                    {
                        println("DEBUG_WIDGET_BAR: Bar clicked")
                        // Log analytics when widget bar is clicked
                        analyticsViewModel.logEvent("WidgetBarClicked")
                        // Trigger add widget action
                        WidgetUtil.navigateToAddWidget()
                    }
                }
                
                // The banner repeats the outer 14dp top-corner shape. Its gradient then follows
                // the same curve as the black container behind it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(localAppDimens.current.height40)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0xFF0105CF), // Deep blue
                                    Color(0xFF2579E9)  // Lighter blue
                                )
                            ),
                            shape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
                        )
                        .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                        .clickable(onClick = widgetBarClickHandler),
                    contentAlignment = Alignment.Center
                ) {
                    // SpaceBetween pins the label to the start and the pill to the end, with pad16
                    // on both sides.
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = localAppDimens.current.pad16),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // The font is built inline on each recomposition. The same construction is
                        // repeated for every text in all three banners.
                        Text(
                            text = "Add photo widget on home screen",
                            color = Color.White,
                            fontSize = MaterialTheme.typography.titleLarge.fontSize,
                            fontWeight = FontWeight.Medium,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                        )
                        
                        // The pill row has a fixed size25 height. The pill's 4dp vertical padding
                        // and its tightened line height have to fit within it.
                        Row(
                            modifier = Modifier.height(localAppDimens.current.size25),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // The Int form of RoundedCornerShape is a percentage. Each corner
                            // curves by 45 percent of the shorter side, giving a near-capsule. The
                            // pill has no click handler of its own, so a tap on it lands on the
                            // banner's clickable Box.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(45))
                                    .background(Color.White, RoundedCornerShape(45))
                                    .padding(
                                        horizontal = localAppDimens.current.pad16,
                                        vertical = 4.dp
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // The line height is set to the smaller titleSmall size while the
                                // font uses titleMedium. This keeps the label's line box short
                                // enough for the fixed-height pill.
                                Text(
                                    text = "ADD",
                                    color = Color.Black,
                                    fontSize = MaterialTheme.typography.titleMedium.fontSize,
                                    fontWeight = FontWeight.Medium,
                                    fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                                    lineHeight = MaterialTheme.typography.titleSmall.fontSize
                                )
                            }
                            // A small trailing gap after the pill, so the pill sits slightly in
                            // from the banner's end padding.
                            Spacer(modifier = Modifier.width(localAppDimens.current.small1))
                        }
                    }
                }
            } else if (shouldShowNotificationBar) {
                // Show notification bar if widget is on home screen AND notification permission is not granted AND bar not dismissed
                val notificationBarClickHandler: () -> Unit = remember(analyticsViewModel, onNotificationClick) {
                    {
                        // Keyed on both the view model and the callback, so a new
                        // onNotificationClick from the caller rebuilds the handler. Without that
                        // key, the handler would keep calling the stale callback.
                        println("DEBUG_NOTIFICATION_BAR: Bar clicked - showing bottom sheet")
                        // Log analytics when notification bar is clicked
                        analyticsViewModel.logEvent("NotificationBarClicked")
                        // With a null callback, a tap only prints and logs the analytics event,
                        // and nothing else happens.
                        onNotificationClick?.invoke()
                    }
                }
                
                // Same layout as the widget banner, with a green-to-teal gradient. The whole area
                // is the tap target.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(localAppDimens.current.height40)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0xFF249422), // Green
                                    Color(0xFF1A9D99)  // Teal
                                )
                            ),
                            shape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
                        )
                        .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                        .clickable(onClick = notificationBarClickHandler),
                    contentAlignment = Alignment.Center
                ) {
                    // Same label-and-pill arrangement as the widget banner.
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = localAppDimens.current.pad16),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Same text style as the other banner labels, in white over the gradient.
                        Text(
                            text = "Get notification from friends",
                            color = Color.White,
                            fontSize = MaterialTheme.typography.titleLarge.fontSize,
                            fontWeight = FontWeight.Medium,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                        )
                        
                        // Same fixed-height pill row as in the widget banner.
                        Row(
                            modifier = Modifier.height(localAppDimens.current.size25),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // The pill uses the theme's primaryGreen instead of white. The label
                            // colour stays black.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(45))
                                    .background(primaryGreen, RoundedCornerShape(45))
                                    .padding(
                                        horizontal = localAppDimens.current.pad16,
                                        vertical = 4.dp
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // Same tightened line height as the other pills, so the text fits
                                // the size25 row.
                                Text(
                                    text = "ENABLE",
                                    color = Color.Black,
                                    fontSize = MaterialTheme.typography.titleMedium.fontSize,
                                    fontWeight = FontWeight.Medium,
                                    fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                                    lineHeight = MaterialTheme.typography.titleSmall.fontSize
                                )
                            }
                            // Same trailing gap as in the widget banner.
                            Spacer(modifier = Modifier.width(localAppDimens.current.small1))
                        }
                    }
                }
            } else if (shouldShowAddFriendsBar) {
                // Show add friends bar if widget is on home screen AND notification permission is granted
                val addFriendsBarClickHandler: () -> Unit = remember(analyticsViewModel, onAddFriendsClick) {
                    {
                        // Reached only when a widget is on the home screen and permission is true.
                        // The dismissed flag has no effect on this banner.
                        println("DEBUG_ADD_FRIENDS_BAR: Bar clicked - showing add friends sheet")
                        // Log analytics when add friends bar is clicked
                        analyticsViewModel.logEvent("AddFriendsBarClicked")
                        // As with the notification banner, a null onAddFriendsClick reduces a tap
                        // to printing and logging.
                        onAddFriendsClick?.invoke()
                    }
                }
                
                // Third banner, with a pink-to-purple gradient. Shape, height and tap target match
                // the other two.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(localAppDimens.current.height40)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0xFFDF22BF), // Pink
                                    Color(0xFF6A02CE) // Purple
                                )
                            ),
                            shape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
                        )
                        .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                        .clickable(onClick = addFriendsBarClickHandler),
                    contentAlignment = Alignment.Center
                ) {
                    // Same label-and-pill arrangement as the other banners.
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = localAppDimens.current.pad16),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Same white label style as the other two banners.
                        Text(
                            text = "Grow your group",
                            color = Color.White,
                            fontSize = MaterialTheme.typography.titleLarge.fontSize,
                            fontWeight = FontWeight.Medium,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                        )
                        
                        // Same fixed-height pill row as the other banners.
                        Row(
                            modifier = Modifier.height(localAppDimens.current.size25),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // The pill here is primaryBlack, so its text below switches to white
                            // to stay readable.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(45))
                                    .background(primaryBlack, RoundedCornerShape(45))
                                    .padding(
                                        horizontal = localAppDimens.current.pad16,
                                        vertical = 4.dp
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // Uses the same tightened line height as the other pills.
                                Text(
                                    text = "ADD FRIENDS",
                                    color = Color.White,
                                    fontSize = MaterialTheme.typography.titleMedium.fontSize,
                                    fontWeight = FontWeight.Medium,
                                    fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                                    lineHeight = MaterialTheme.typography.titleSmall.fontSize
                                )
                            }
                            // Same trailing gap as the other banners.
                            Spacer(modifier = Modifier.width(localAppDimens.current.small1))
                        }
                    }
                }
            }
            
            // The navigation row has a fixed navHeight. Only the banner above it changes the total
            // height of the bar.
            BottomNavigation(
                modifier = Modifier.height(localAppDimens.current.navHeight),
                backgroundColor = Color.Black
            ) {
                // The content runs in the navigation row's RowScope, where each
                // BottomNavigationItem takes an equal share of the width.
                BottomNavBarContent(navController, list, pagerState, onPageSelected)
            }
        }
    }
}

/**
 * One item per page; a tap selects that page through onPageSelected, or navigates to its route when
 * there is no pager.
 */
@Composable
private fun RowScope.BottomNavBarContent(
    navController: NavController,
    items: List<BottomNavItem>,
    pagerState: PagerState?,
    onPageSelected: ((Int) -> Unit)?
) {
    // One navigation item is emitted per list entry, and its index is reused both for selection
    // and for the page callback.
    items.forEachIndexed { index, item ->
        val selected = pagerState?.currentPage == index
        // When pagerState is null, currentPage is null and matches no index, so no item is
        // highlighted. In onClick, invoke returns Unit, which is non-null, so navigate runs only
        // when onPageSelected itself is null and the safe call yields null. For example, tapping
        // Camera with a callback present calls onPageSelected(1) and does not navigate.
        BottomNavigationItem(
            selected = selected,
            onClick = { onPageSelected?.invoke(index) ?: navController.navigate(item.route) },
            icon = {
                Icon(
                    painter = item.icon,
                    contentDescription = item.title,
                    tint = if (selected) primaryGreen else Color.White,
                    modifier = Modifier.size(localAppDimens.current.icon24)
                )
            }
        )
    }
}
