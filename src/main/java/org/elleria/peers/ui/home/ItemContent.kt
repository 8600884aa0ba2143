package org.elleria.peers.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import org.elleria.peers.models.Post
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.home.components.HomeGridItem

private class ItemContent(
    private val items: List<Any?>,
    private val analyticsViewModel: AnalyticsViewModel,
    private val navController: NavController,
    private val currentFilter: State<ActivityFilter>,
    private val screenName: String
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyGridItemScope,
        p2: Int
    ) {
        // This cast assumes every item is a Post. Any other element throws ClassCastException.
        val post = items[p2] as Post
        // The plus icon is hidden only under the MY_ACTIVITY filter.
        val shouldShowPlusIcon = currentFilter.value != ActivityFilter.MY_ACTIVITY
        // The click handler is remembered by post, view model and controller. screenName is not a
        // key, so a new name keeps the old handler.
        HomeGridItem(
            post = post,
            ownerUsername = post.ownerUsername,
            onClick = remember(post, analyticsViewModel, navController) {
                PostClickHandler(
                    post = post,
                    analyticsViewModel = analyticsViewModel,
                    screenName = screenName,
                    navController = navController
                )
            },
            showPlusIcon = shouldShowPlusIcon
        )
    }
}
