/*
 * Picks one of three home-screen layouts from the loading flag, the post list and the initial-load
 * flag, and overlays an error snackbar when an error is present with no posts to show. The
 * function holds no state of its own: the caller owns showErrorSnackbar and errorMessage, which
 * the snackbar's action and message helpers receive, and the view model passed in is handed only
 * to the action. Posts are drawn through postItem inside a two-column lazy grid. Both empty-state
 * buttons navigate to the camera screen with the home route kept below it.
 */
package org.elleria.peers.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.navigation.NavController
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.models.Post
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.secondaryLightGray
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.common.EmptyScreen
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.peerLogo

/**
 * Composable that handles the main content states
 */
@Composable
internal fun HomeScreenContent(
    posts: List<Post>,
    currentFilter: ActivityFilter,
    paddingValues: PaddingValues,
    analyticsViewModel: AnalyticsViewModel,
    navController: NavController,
    error: String?,
    isLoading: Boolean,
    initialLoadComplete: Boolean,
    screenName: String,
    showErrorSnackbar: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    viewModel: HomeViewModel
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues),
        contentAlignment = Alignment.TopStart
    ) {
        // Branches are tested in order and the first match wins: loading true, posts empty and
        // initialLoadComplete false gives the loading view, but once initialLoadComplete is true
        // an empty list shows the empty screen even while loading, and any non-empty list shows
        // the grid whatever isLoading says.
        when {
            // The loading view appears only before the first load completes, so a later reload
            // with an empty list goes to the empty screen instead.
            isLoading && posts.isEmpty() && !initialLoadComplete -> {
                // These prints run during composition, so they repeat on every recomposition of
                // this branch, not once per state change.
                println("DEBUG_HOMESCREEN_RENDER: 🔄 Rendering LOADING SCREEN")
                println("DEBUG_HOMESCREEN_RENDER: - isLoading: ${isLoading}")
                println("DEBUG_HOMESCREEN_RENDER: - posts.isEmpty(): ${posts.isEmpty()}")
                println("DEBUG_HOMESCREEN_RENDER: - !initialLoadComplete: ${!initialLoadComplete}")

                // Loading indicator
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(
                            painter = painterResource(Res.drawable.peerLogo),
                            contentDescription = "Loading",
                            modifier = Modifier.size(localAppDimens.current.logo100),
                        )
                        // Gap between logo and caption comes from the app dimension set, the same
                        // source as the logo size.
                        Spacer(modifier = Modifier.height(localAppDimens.current.pad16))
                        Text(
                            text = "Collecting posts...",
                            color = Color.White,
                            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                        )
                    }
                }
            }

            // Reached when the list is empty and the first load has finished, whatever isLoading
            // is.
            posts.isEmpty() && initialLoadComplete -> {
                println("DEBUG_HOMESCREEN_RENDER: 📭 Rendering EMPTY SCREEN")
                println("DEBUG_HOMESCREEN_RENDER: - posts.isEmpty(): ${posts.isEmpty()}")
                println("DEBUG_HOMESCREEN_RENDER: - initialLoadComplete: $initialLoadComplete")
                println("DEBUG_HOMESCREEN_RENDER: - currentFilter: $currentFilter")

                // Empty state
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // Any filter value other than MY_ACTIVITY falls to the friends message below.
                    if (currentFilter == ActivityFilter.MY_ACTIVITY) {
                        println("DEBUG_HOMESCREEN_RENDER: - Showing MY_ACTIVITY empty screen")
                        EmptyScreen(
                            message = "You don't have any posts yet!",
                            buttonName = "Share post",
                            onClick = remember(navController) {
                                {
                                    println("DEBUG_HOMESCREEN_ACTION: Empty screen 'Share post' clicked")
                                    // HomeScreen stays on the back stack: the pager's own
                                    // navigation pops up to it.
                                    navController.navigate(NavRoutes.CameraScreen.route) {
                                        popUpTo(NavRoutes.HomeScreen.route)
                                    }
                                }
                            }
                        )
                    } else {
                        println("DEBUG_HOMESCREEN_RENDER: - Showing EVERYONE_ACTIVITY empty screen")
                        EmptyScreen(
                            message = "Your friends don't have activities yet!",
                            buttonName = "Invite friends",
                            onClick = remember(navController) {
                                {
                                    println("DEBUG_HOMESCREEN_ACTION: Empty screen 'Invite friends' clicked")
                                    // This button leads to the same camera route, with the same
                                    // popUpTo to HomeScreen, as the 'Share post' button above.
                                    navController.navigate(NavRoutes.CameraScreen.route) {
                                        popUpTo(NavRoutes.HomeScreen.route)
                                    }
                                }
                            }
                        )
                    }
                }
            }

            // The snackbar block below requires an empty list, so while this grid is shown no
            // error snackbar appears.
            posts.isNotEmpty() -> {
                println("DEBUG_HOMESCREEN_RENDER: 📱 Rendering POSTS GRID with ${posts.size} posts")
                // Logs one line per post on each recomposition, so the output grows with the list
                // size.
                posts.forEachIndexed { index, post ->
                    println("DEBUG_HOMESCREEN_RENDER: - Post $index: ${post.id} by ${post.ownerUsername}")
                }
                // Posts grid
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    content = remember<LazyGridScope.() -> Unit>(posts, currentFilter, analyticsViewModel, navController) {
                        {
                            // The grid content lambda is remembered with posts, currentFilter,
                            // analyticsViewModel and navController as keys; screenName is not a
                            // key, so the lambda keeps the screenName it captured until one of
                            // those four changes.
                            items(posts) { post ->
                                org.elleria.peers.ui.home.postItem(
                                    post = post,
                                    analyticsViewModel = analyticsViewModel,
                                    navController = navController,
                                    currentFilter = currentFilter,
                                    screenName = screenName
                                )
                            }
                        }
                    }
                )
            }

            else -> {
                // Reached only when posts are empty, the first load is not complete and isLoading
                // is false; this branch composes nothing, so the box shows at most the snackbar.
                println("DEBUG_HOMESCREEN_RENDER: ❌ FALLBACK CASE - This shouldn't happen!")
                println("DEBUG_HOMESCREEN_RENDER: - isLoading: ${isLoading}")
                println("DEBUG_HOMESCREEN_RENDER: - posts.isEmpty(): ${posts.isEmpty()}")
                println("DEBUG_HOMESCREEN_RENDER: - initialLoadComplete: $initialLoadComplete")
                println("DEBUG_HOMESCREEN_RENDER: - posts.isNotEmpty(): ${posts.isNotEmpty()}")
            }
        }

        // Error snackbar
        if (error != null && posts.isEmpty()) {
            // Keyed on the error string: the failure is tracked once per distinct error while this
            // block stays composed, and it fires again for the same text only if the block leaves
            // composition (error null or posts present) and comes back.
            LaunchedEffect(error) {
                analyticsViewModel.trackOperationFailure(screenName, error)
            }

            // Both caller-owned states must agree before the bar is drawn, so a non-null error
            // alone tracks analytics but shows nothing until showErrorSnackbar is set and
            // errorMessage holds a value.
            if (showErrorSnackbar.value && errorMessage.value != null) {
                println("DEBUG_HOMESCREEN_RENDER: 🚨 Showing error snackbar: ${errorMessage.value}")
                // Placed after the when block inside the outer Box, so it is drawn above whichever
                // layout was chosen, aligned to the bottom centre with a 16-unit inset from the
                // dimension set.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(localAppDimens.current.pad16),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The action slot gets the view model and both states through snackbarAction,
                    // and the body reads the current message through snackbarMessage.
                    Snackbar(
                        action = {
                            org.elleria.peers.ui.home.snackbarAction(
                                viewModel = viewModel,
                                showErrorSnackbar = showErrorSnackbar,
                                errorMessage = errorMessage
                            )
                        },
                        containerColor = secondaryLightGray,
                        contentColor = Color.White,
                        content = {
                            org.elleria.peers.ui.home.snackbarMessage(errorMessage)
                        }
                    )
                }
            }
        }

    }
}
