/*
 * Hosts the app's navigation, where the current back-stack route decides whether the three main
 * screens appear as a swipeable pager or whether a NavHost shows every other screen. The route,
 * read from navController as state, drives that choice, the bottom bar's visibility and, through
 * one effect, the pager's page. A second effect does the reverse and turns a page change into a
 * navigate call, and each side skips its work when the other already matches, so the two do not
 * loop. Sign-in, username and widget-prompt screens chain with popUpTo so finished steps leave the
 * back stack, and a local flag raised by the bottom bar shows the notification-permission sheet
 * over everything.
 */
package org.elleria.peers.navigation

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import org.elleria.peers.service.NotificationPermissionHelper
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.ui.auth.AuthScreen
import org.elleria.peers.ui.auth.AuthViewModel
import org.elleria.peers.ui.auth.OnboardingScreen
import org.elleria.peers.ui.auth.UsernameScreen
import org.elleria.peers.ui.chat.ChatHistoryScreen
import org.elleria.peers.ui.common.BottomNavBar
import org.elleria.peers.ui.common.ImageOnlyScreen
import org.elleria.peers.ui.common.NotificationPermissionBottomSheet
import org.elleria.peers.ui.historyScreen.HistoryScreen
import org.elleria.peers.ui.home.HomeScreen
import org.elleria.peers.ui.imagePicker.ImagePickerScreen
import org.elleria.peers.ui.imagePicker.ImagePickerViewModel
import org.elleria.peers.ui.invite.InviteScreen
import org.elleria.peers.ui.postFullScreen.PostFullScreenScreen
import org.elleria.peers.ui.profile.ProfileScreen
import org.elleria.peers.ui.widgetPromptScreen.WidgetPromptScreen

/**
 * navController must be the one the NavHost below is built on, since the route checks and every
 * navigate call use it. startDestination is read only by that NavHost, isWidgetAdded only chooses
 * where sign-in lands, and modifier goes to the pager or the NavHost rather than to the Scaffold.
 */
@Composable
fun AppNavigation(
    navController: NavHostController,
    modifier: Modifier = Modifier,
    authViewModel: AuthViewModel,
    startDestination: String,
    isWidgetAdded: Boolean,
    showSheet: Boolean = false
) {
    // Plain remember rather than saveable state, so an open sheet is not restored if the activity
    // is recreated.
    var showNotificationBottomSheet by remember {
        mutableStateOf(false)
    }

    // Re-runs on each change of the flag and only logs it; it has no effect on whether the sheet
    // shows.
    LaunchedEffect(showNotificationBottomSheet) {
        println("DEBUG_APP_NAV_BOTTOM_SHEET: showNotificationBottomSheet = $showNotificationBottomSheet")
    }

    // Keyed on Unit, so the permission state is initialized once when AppNavigation enters
    // composition, not on each recomposition or route change.
    LaunchedEffect(Unit) {
        println("DEBUG_NAVIGATION_INIT: startDestination = '$startDestination'")
        NotificationPermissionHelper.initializePermissionState()
    }
    // Resolved through Koin; in this function it serves only the bottom bar's add-friends action.
    val imagePickerViewModel: ImagePickerViewModel = koinViewModel()
    // Observed as state, so every navigation recomposes this function and recomputes the
    // route-derived values below. The route stays null until the NavHost has put a first entry on
    // the back stack.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route

    // Page indices: 0 = Home, 1 = Camera (ImagePicker), 2 = History
    val mainScreens = listOf(
        NavRoutes.HomeScreen.route,
        NavRoutes.CameraScreen.route,
        NavRoutes.HistoryScreen.route
    )

    // Determine initialPage based on the current route
    val initialPage = when (currentRoute) {
        // rememberPagerState reads initialPage only when it first creates the state, so later
        // route changes reach the pager through the route effect instead. When the route is still
        // null on first composition this gives page 1; if the start route then turns out to be
        // Home, the pager begins on 1 and the route effect scrolls it to 0.
        NavRoutes.HomeScreen.route -> 0
        NavRoutes.CameraScreen.route -> 1
        NavRoutes.HistoryScreen.route -> 2
        else -> 1 // Default to Camera if the current route isn't one of the main screens
    }

    // The bar is hidden on the sign-in flow, the two image views, the profile, the widget prompt
    // and any route beginning with the invite or chat-history prefixes. toString() turns a null
    // route into the text null, which matches neither prefix, so the explicit null check is what
    // hides the bar then. Every other route, including the three main ones, shows the bar.
    val shouldShowBottomnav = if (
        currentRoute == NavRoutes.AuthScreen.route ||
        currentRoute == NavRoutes.EmailAuthScreen.route ||
        currentRoute == NavRoutes.UsernameScreen.route ||
        currentRoute == NavRoutes.WidgetPromptScreen.route ||
        currentRoute == NavRoutes.ImageFullScreen.route ||
        currentRoute == NavRoutes.ImageOnlyScreen.route ||
        currentRoute.toString().startsWith("inviteScreen" ) ||
        currentRoute.toString().startsWith("chatHistoryScreen") ||
        currentRoute == NavRoutes.ProfileScreen.route ||
        currentRoute == null
    ) false else true

    // The count of 3 must match mainScreens, the index mapping in both effects and the pager body;
    // a fourth page would fall into the Camera fallback of the page effect.
    val pagerState = rememberPagerState(initialPage = initialPage, pageCount = {
        3
    })
    // Scope for the bottom bar's callbacks, which cannot call the suspending animateScrollToPage
    // directly.
    val coroutineScope = rememberCoroutineScope()

    // Check if the current screen is one of the main pager screens
    val isMainScreenDisplayed = currentRoute in mainScreens

    // LaunchedEffect to handle navigation changes and scroll the pager
    LaunchedEffect(currentRoute, isMainScreenDisplayed) {
        // Restarted whenever the route changes, which cancels a scroll animation still running for
        // the previous route. Off the main routes the pager is not composed, so nothing is
        // scrolled.
        if (isMainScreenDisplayed) { // Only adjust pager if a main screen is navigated to
            when (currentRoute) {
                // Each branch scrolls only when the page differs. Example: navigating to History
                // while the pager shows 0 animates to 2; that page change starts the page effect
                // below, which finds the route already History and does not navigate.
                NavRoutes.HomeScreen.route -> if (pagerState.currentPage != 0) pagerState.animateScrollToPage(0)
                NavRoutes.CameraScreen.route -> if (pagerState.currentPage != 1) pagerState.animateScrollToPage(1)
                NavRoutes.HistoryScreen.route -> if (pagerState.currentPage != 2) pagerState.animateScrollToPage(2)
                // No 'else' here for the pager itself, as non-pager screens are handled by NavHost
            }
        }
    }

    // Keyed on the page alone, so reaching a main route from elsewhere does not push the
    // pager's remembered page back onto the route before the route effect has moved the pager.
    LaunchedEffect(pagerState.currentPage) {
        // This effect syncs the NavController's current route when the pager changes pages.
        // Only do this if we are on one of the main screens (controlled by the pager).
        if (isMainScreenDisplayed) {
            // The block captures currentRoute and isMainScreenDisplayed as they were in the
            // composition where the page changed. Example: a swipe from page 1 to 0 while on
            // Camera maps to Home, which differs from Camera, so Home is navigated to; the route
            // effect then finds page 0 already showing and does not scroll.
            val routeToNavigate = when (pagerState.currentPage) {
                0 -> NavRoutes.HomeScreen.route
                1 -> NavRoutes.CameraScreen.route
                2 -> NavRoutes.HistoryScreen.route
                else -> NavRoutes.CameraScreen.route // Fallback
            }
            // Only navigate if currentRoute is different to avoid loop with LaunchedEffect(currentRoute)
            if (currentRoute != routeToNavigate) {
                navController.navigate(routeToNavigate) {
                    // Pop up to the home screen of your bottom nav to avoid building up a large stack
                    // of navigations between different parts of your bottom nav.
                    popUpTo(NavRoutes.HomeScreen.route) {
                        saveState = true
                    }
                    // Avoid multiple copies of the same destination when
                    // re-selecting the same item
                    launchSingleTop = true
                    // Restore state when re-selecting a previously selected item
                    restoreState = true
                }
            }
        }
    }


    // innerPadding carries the system-bar insets and, while it is shown, the bottom bar's height,
    // so the content Box below is laid out clear of both.
    Scaffold(
        contentWindowInsets = WindowInsets.systemBars,
        bottomBar = {
            if (shouldShowBottomnav) {
                // A tab tap only scrolls the pager; the route follows through the page effect once
                // currentPage changes, so tabs and swipes share one path to the navigate call.
                BottomNavBar(
                    navController = navController, // Pass NavController for potential non-pager navigation
                    pagerState = pagerState, // Pass PagerState to check current pager page
                    onPageSelected = { pageIndex ->
                        coroutineScope.launch {
                            pagerState.animateScrollToPage(pageIndex)
                        }
                    },
                    onNotificationClick = {
                        showNotificationBottomSheet = true
                    },
                    onAddFriendsClick = {
                        imagePickerViewModel.generateFriendInvite()
                    },
                )
            }
        },
        backgroundColor = primaryBlack
    ) { innerPadding ->
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)) {
            // Conditionally display HorizontalPager OR NavHost for other screens
            if (isMainScreenDisplayed) {
                // Shown only while the route is one of the three main routes; the NavHost is then
                // out of composition, and the pager stays until a navigate call moves the route to
                // some other screen.
                HorizontalPager(
                    state = pagerState,
                    modifier = modifier
                        .background(Color.Transparent)
                ) { page ->
                    when (page) {
                        // isCurrentPage lets Home and History tell whether they are the visible
                        // page, since the pager can compose a page that is not current, for
                        // example during a swipe.
                        0 -> HomeScreen(
                            navController = navController, // Pass navController for internal navigation
                            isCurrentPage = pagerState.currentPage == 0 ,
                        )
                        1 -> ImagePickerScreen(
                            navController = navController,
                        )
                        2 -> HistoryScreen(
                            navController = navController,
                            isCurrentPage = pagerState.currentPage == 2,
                        )
                    }
                }
            } else {
                // Display other screens using NavHost
                NavHost(
                    navController = navController,
                    startDestination = startDestination, // The overall start of the app
                    modifier = modifier.background(Color.Transparent)
                ) {
                    // This NavHost is also what gets composed while the route is still null, so it
                    // supplies navController's graph and first entry from startDestination. Home,
                    // Camera and History stay registered so navigate calls to them resolve; once
                    // one of them becomes the current route, the pager replaces this NavHost, so
                    // these three bodies show only briefly if at all.
                    composable(NavRoutes.HistoryScreen.route, content = {
                        // This should ideally not be hit if pagerState handles it,
                        // but if it is, HistoryScreen would need PagerState for correct logic
                        // Consider if HistoryScreen needs to know about the pager.
                        // For now, assuming it can work standalone if reached directly.
                        HistoryScreen(
                            navController = navController,
                            isCurrentPage = true, // Or base on a new pagerState if needed
                        )
                    })
                    composable(NavRoutes.CameraScreen.route, content = {
                        ImagePickerScreen(
                            navController = navController,
                        )
                    })
                    // Unlike the History entry above, this passes the live pager page instead of a
                    // fixed true.
                    composable(NavRoutes.HomeScreen.route, content = {
                        // Similar to HistoryScreen, consider pager interaction
                        HomeScreen(
                            navController = navController, // Pass navController for internal navigation
                            isCurrentPage = pagerState.currentPage == 0, // Or base on new pagerState
                        )
                    })
                    // A new account still needs a username; the sign-in screens leave the stack.
                    val toUsernameScreen: () -> Unit = {
                        navController.navigate(NavRoutes.UsernameScreen.route) {
                            // Inclusive popUpTo removes the onboarding entry and anything above
                            // it, such as the email screen, so back from the username screen does
                            // not return to sign-in. Both onboarding's new-user path and the email
                            // screen's sign-up path use this lambda.
                            popUpTo(NavRoutes.AuthScreen.route) { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                    // The AuthScreen route shows onboarding. After sign-in, isWidgetAdded picks
                    // Home or the widget prompt, and both branches remove this entry; the email
                    // option pushes without popping, so back from the email screen returns here.
                    composable(NavRoutes.AuthScreen.route) {
                        OnboardingScreen(
                            authViewModel = authViewModel,
                            onAuthSuccess = {
                                // After sign-in, navigate to Home and then pager will follow
                                if(isWidgetAdded){
                                    navController.navigate(NavRoutes.HomeScreen.route) {
                                        popUpTo(NavRoutes.AuthScreen.route) { inclusive = true }
                                        launchSingleTop = true
                                    }
                                } else {
                                    navController.navigate(NavRoutes.WidgetPromptScreen.route) {
                                        popUpTo(NavRoutes.AuthScreen.route) { inclusive = true }
                                        launchSingleTop = true
                                    }
                                }
                            },
                            onNewUser = toUsernameScreen,
                            onEmailSignIn = { navController.navigate(NavRoutes.EmailAuthScreen.route) }
                        )
                    }
                    // Because popUpTo targets the AuthScreen route inclusively, success here
                    // removes both this entry and the onboarding entry beneath it.
                    composable(NavRoutes.EmailAuthScreen.route) {
                        AuthScreen(
                            viewModel = authViewModel,
                            // Same destination as onboarding's success; AuthScreen sits above it.
                            onAuthSuccess = {
                                val next = if (isWidgetAdded) NavRoutes.HomeScreen else NavRoutes.WidgetPromptScreen
                                navController.navigate(next.route) {
                                    popUpTo(NavRoutes.AuthScreen.route) { inclusive = true }
                                    launchSingleTop = true
                                }
                            },
                            onSignUpSuccess = toUsernameScreen
                        )
                    }
                    // Setting a username always leads to the widget prompt, whatever isWidgetAdded
                    // is, and removes the username entry so back does not return to it.
                    composable(NavRoutes.UsernameScreen.route){
                        UsernameScreen(
                            viewModel = authViewModel,
                            onUsernameSet = {
                                navController.navigate(NavRoutes.WidgetPromptScreen.route) {
                                    this.popUpTo(NavRoutes.UsernameScreen.route) { inclusive = true }
                                    launchSingleTop = true
                                }
                            }
                        )
                    }
                    // Push-style motion, each leg 300 ms with a matching fade: enters from the
                    // right edge and, when covered, leaves to the left; on pop it comes back from
                    // the left and exits to the right.
                    composable(
                        NavRoutes.ImageFullScreen.route,
                        enterTransition = {
                            slideInHorizontally(
                                animationSpec = tween(durationMillis = 300),
                                initialOffsetX = { it }) + fadeIn(tween(durationMillis = 300))
                        },
                        exitTransition = {
                            slideOutHorizontally(
                                animationSpec = tween(durationMillis = 300),
                                targetOffsetX = { -it }) + fadeOut(tween(durationMillis = 300))
                        },
                        popEnterTransition = {
                            slideInHorizontally(
                                animationSpec = tween(durationMillis = 300),
                                initialOffsetX = { -it }) + fadeIn(tween(durationMillis = 300))
                        },
                        popExitTransition = {
                            slideOutHorizontally(
                                animationSpec = tween(durationMillis = 300),
                                targetOffsetX = { it }) + fadeOut(tween(durationMillis = 300))
                        },
                    ) {
                        PostFullScreenScreen(navController = navController)
                    }
                    // Zoom-style motion: enters growing from 80% over 400 ms and shrinks to 80%
                    // over 300 ms when covered; on return it settles down from 120% over 300 ms,
                    // and on pop it grows to 120% over 400 ms, each with a fade of the same
                    // length.
                    composable(
                        NavRoutes.ImageOnlyScreen.route,
                        enterTransition = {
                            scaleIn(
                                animationSpec = tween(durationMillis = 400),
                                initialScale = 0.8f
                            ) + fadeIn(
                                tween(
                                    durationMillis = 400
                                )
                            )
                        },
                        exitTransition = {
                            scaleOut(
                                animationSpec = tween(durationMillis = 300),
                                targetScale = 0.8f,
                            ) + fadeOut(
                                tween(
                                    durationMillis = 300
                                )
                            )
                        },
                        popEnterTransition = {
                            scaleIn(
                                animationSpec = tween(durationMillis = 300),
                                initialScale = 1.2f
                            ) + fadeIn(
                                tween(
                                    durationMillis = 300
                                )
                            )
                        },
                        popExitTransition = {
                            scaleOut(
                                animationSpec = tween(durationMillis = 400),
                                targetScale = 1.2f
                            ) + fadeOut(
                                tween(
                                    durationMillis = 400
                                )
                            )
                        },
                    ) {
                        ImageOnlyScreen(navController = navController)
                    }
                    // Only enter and exit are given, and Navigation Compose reuses them for pop,
                    // so the profile slides in from the right over 350 ms and leaves toward the
                    // right over 300 ms in both directions.
                    composable(
                        NavRoutes.ProfileScreen.route,
                        enterTransition = {
                            slideInHorizontally(
                                animationSpec = tween(durationMillis = 350),
                                initialOffsetX = { it }) + fadeIn(tween(durationMillis = 350))
                        },
                        exitTransition = {
                            slideOutHorizontally(
                                animationSpec = tween(durationMillis = 300),
                                targetOffsetX = { it }
                            ) + fadeOut(tween(durationMillis = 300))
                        }
                    ) {
                        ProfileScreen(
                            navController = navController
                        )
                    }
                    // Same right-side slide as the profile but 300 ms each way, again reused for
                    // pop.
                    composable(
                        NavRoutes.ChatHistoryScreen.route,
                        enterTransition = {
                            slideInHorizontally(
                                animationSpec = tween(durationMillis = 300),
                                initialOffsetX = { it }) + fadeIn(tween(durationMillis = 300))
                        },
                        exitTransition = {
                            slideOutHorizontally(
                                animationSpec = tween(durationMillis = 300),
                                targetOffsetX = { it }
                            ) + fadeOut(tween(durationMillis = 300))
                        }
                    ) { backStackEntry ->
                        val connectionId = backStackEntry.arguments?.getString("connectionId") ?: ""
                        // connectionId comes from the entry's arguments and falls back to an empty
                        // string when missing, so ChatHistoryScreen always receives a non-null
                        // value.
                        ChatHistoryScreen(
                            navController = navController,
                            connectionId = connectionId
                        )
                    }
                    // No transitions are given, so the NavHost defaults apply.
                    composable(NavRoutes.InviteScreen.route) {
                        InviteScreen(
                            navController = navController,
                        )
                    }
                    // Reached after sign-in when no widget is added and after a username is set;
                    // it uses the default transitions.
                    composable(NavRoutes.WidgetPromptScreen.route){
                        WidgetPromptScreen(navController = navController)
                    }
                }
            }
        }
    }
    // Drawn after the Scaffold so the sheet sits on top of it. onDismiss is the only place shown that
    // clears the flag the bottom bar's notification request sets.
    if (showNotificationBottomSheet) {
        NotificationPermissionBottomSheet(
            onDismiss = {
                showNotificationBottomSheet = false
            }
        )
    }
}
