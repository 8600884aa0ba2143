/*
 * Builds the header of the widget configuration list as a full-width card with rounded corners,
 * holding WidgetConfigColumnContent. WidgetConfigHeader wraps the incoming uiState in
 * rememberUpdatedState and passes that State, together with analytics and the view model, into a
 * new FriendCardItem, which it invokes at once with its own item scope. FriendCardContent builds
 * the card's ColumnScope lambda from the same State object.
 */
package org.elleria.peers.widgets

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.secondaryLightGray
import org.elleria.peers.ui.analytics.AnalyticsWrapper

// Friend Card Item
private class FriendCardItem(
    private val uiState: State<WidgetConfigUiState>,
    private val analyticsWrapper: AnalyticsWrapper,
    private val viewModel: WidgetConfigViewModel
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The bottom padding comes from the theme's vertical25 dimension and separates the card
        // from whatever follows it in the list.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = localAppDimens.current.vertical25),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = secondaryLightGray),
            content = FriendCardContent(uiState, analyticsWrapper, viewModel),
        )
    }
}

// Friend Card Content: the toggles of WidgetConfigColumnContent inside the card's column
private fun FriendCardContent(
    uiState: State<WidgetConfigUiState>,
    analyticsWrapper: AnalyticsWrapper,
    viewModel: WidgetConfigViewModel
): @Composable ColumnScope.() -> Unit = {
    WidgetConfigColumnContent(uiState, analyticsWrapper, viewModel)
}

/**
 * The list header of WidgetConfigScreen: the friend card holding every toggle.
 */
@Composable
internal fun LazyItemScope.WidgetConfigHeader(
    uiState: WidgetConfigUiState,
    viewModel: WidgetConfigViewModel,
    analyticsWrapper: AnalyticsWrapper
) {
    // rememberUpdatedState keeps one State object across recompositions and updates its value to
    // the latest uiState. Content that reads it therefore sees current values even though a new
    // FriendCardItem is created on each call.
    FriendCardItem(rememberUpdatedState(uiState), analyticsWrapper, viewModel)(this)
}
