/*
 * Draws one friend row of a lazy list by index. The row is checked when the friend's userId is in
 * the current selectedConnectionIds, and toggling it logs an analytics event and then asks the
 * view model to flip that id.
 */
package org.elleria.peers.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import org.elleria.peers.ui.analytics.AnalyticsWrapper

// Item Content
private class ItemContent(
    private val items: List<WidgetFriend>,
    private val analyticsWrapper: AnalyticsWrapper,
    private val viewModel: WidgetConfigViewModel,
    private val uiState: State<WidgetConfigUiState>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise the lookup throws.
        val friend = items[index]
        val isSelected = uiState.value.selectedConnectionIds.contains(friend.userId)

        ConnectionItem(
            connection = friend,
            isChecked = isSelected,
            onToggle = {
                analyticsWrapper.logEvent("widget_config_toggle_con")
                viewModel.toggleConnection(friend.userId)
            }
        )
    }
}
