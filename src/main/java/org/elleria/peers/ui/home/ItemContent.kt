package org.elleria.peers.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import org.elleria.peers.models.Post
import org.elleria.peers.navigation.ImageFullScreenData
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.home.components.HomeGridItem

@Composable
internal fun postItem(
    post: Post,
    analyticsViewModel: AnalyticsViewModel,
    navController: NavController,
    currentFilter: ActivityFilter,
    screenName: String
) {
    run {
        // The plus icon is hidden only under the MY_ACTIVITY filter.
        val shouldShowPlusIcon = currentFilter != ActivityFilter.MY_ACTIVITY
        // The click handler is remembered by post, view model, controller and screenName, so a
        // new name builds a new handler.
        HomeGridItem(
            post = post,
            ownerName = post.ownerUsername,
            onClick = remember(post, analyticsViewModel, navController, screenName) {
                PostClickHandler(
                    post = post,
                    analyticsViewModel = analyticsViewModel,
                    screenName = screenName,
                    navController = navController
                )
            },
            showOwnerTag = shouldShowPlusIcon
        )
    }
}

/**
 * Opens the post full screen with the tile's resolved image URL: the route takes no arguments, so the post is
 * handed over through ImageFullScreenData.
 */
internal fun PostClickHandler(
    post: Post,
    analyticsViewModel: AnalyticsViewModel,
    screenName: String,
    navController: NavController
): (String) -> Unit = { imageUrl ->
    analyticsViewModel.logEvent("$screenName post clicked")
    ImageFullScreenData.imageUrl = imageUrl
    ImageFullScreenData.postId = post.id
    ImageFullScreenData.name = post.ownerUsername
    navController.navigate(NavRoutes.ImageFullScreen.route)
}
