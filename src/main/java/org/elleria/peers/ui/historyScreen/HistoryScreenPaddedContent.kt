/*
 * Renders the history screen's body as a lazy list that shows exactly one state: a loading
 * spinner, a full error with retry, an empty placeholder, or one row per connection. The parent
 * passes in the loading flag, the error, the connections and the last-post times. It also passes
 * two mutable states that drive a dismissable error snackbar laid over the list. The error row
 * reads the view model's error flow itself, and its retry button calls refreshData.
 */
package org.elleria.peers.ui.historyScreen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import org.elleria.peers.models.Connection
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.theme.secondaryLightGray
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.logError

/**
 * Scaffold content of [HistoryScreen]: the connection list, with an error snackbar
 * overlaid at the bottom.
 */
@Composable
internal fun HistoryScreenPaddedContent(
    paddingValues: PaddingValues,
    modifier: Modifier,
    isLoading: Boolean,
    analyticsViewModel: AnalyticsViewModel,
    error: String?,
    connections: State<List<Connection>>,
    viewModel: HistoryViewModel,
    navController: NavController,
    currentUserId: String,
    connectionLastPostTimes: State<Map<String, Long>>,
    screenName: String,
    showErrorSnackbar: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    run {
        // Use Box to allow snackbar overlay
        Box(
            modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart
        ) {
            // The caller's modifier comes first, then the fixed horizontal, top and bottom
            // padding, then the scaffold's paddingValues, so all three insets add up.
            LazyColumn(
                modifier = modifier
                    .fillMaxSize()
                    .padding(horizontal = localAppDimens.current.pad16)
                    .padding(top = localAppDimens.current.small1, bottom = localAppDimens.current.pad16)
                    .padding(paddingValues),
            horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Branch order matters: loading wins over everything. An error replaces the list
                // only when there are no connections, so a failed refresh with connections already
                // loaded falls through to the list and is reported by the snackbar instead.
                when {
                    // Loading state
                    isLoading -> {
                        // These analytics calls sit inside the list's content lambda, so they run
                        // whenever that lambda is rebuilt and can log the same state more than
                        // once.
                        analyticsViewModel.logEvent("$screenName loading")
                        item { HistoryLoadingItem() }
                    }

                    // Error state
                    error != null && connections.value.isEmpty() -> {
                        // Log UI error display for analytics
                        logError(
                            analyticsViewModel,
                            "history_screen_ui_error",
                            Exception(error),
                            mapOf("screen" to "$screenName", "action" to "display_error")
                        )
                        
                        // The error parameter only selects this branch. The row shows the view
                        // model's own error value, not that parameter.
                        item {
                            HistoryErrorItem(
                                viewModel = viewModel,
                            )
                        }
                    }

                    // No chats state
                    connections.value.isEmpty() -> {
                        analyticsViewModel.logEvent("$screenName showing empty screen")
                        item {
                            HistoryEmptyItem(navController = navController)
                        }
                    }

                    // Chats loaded
                    else -> {
                        analyticsViewModel.logEvent("$screenName showing chats")
                        // No key is given, so rows are identified by their position. The last-post
                        // map is unwrapped here and the same map is handed to every row.
                        items(connections.value) { connection ->
                            HistoryConnectionItem(
                                connection = connection,
                                currentUserId = currentUserId,
                                navController = navController,
                                connectionLastPostTimes = connectionLastPostTimes.value,
                            )
                        }
                    }
                }
            }

            // Error snackbar (non-blocking), only shown over an existing list
            if (showErrorSnackbar.value && errorMessage.value != null && connections.value.isNotEmpty()) {
                // The snackbar needs the flag, a message and a non-empty list. With no connections
                // the error branch already shows the error, so the snackbar stays hidden to avoid
                // showing it twice.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(localAppDimens.current.pad16)
                ) {
                    // Dismiss clears both the flag and the message. Clearing either one would
                    // already fail the show condition.
                    Snackbar(
                        action = {
                            TextButton(
                                onClick = {
                                    showErrorSnackbar.value = false
                                    errorMessage.value = null
                                }
                            ) {
                                Text("Dismiss")
                            }
                        },
                        containerColor = secondaryLightGray,
                        contentColor = Color.White,
                    ) {
                        Text(text = errorMessage.value ?: "")
                    }
                }
            }
        }
    }
}

/**
 * Single full-width item shown while loading, with a centered spinner in the theme's green.
 */
@Composable
internal fun HistoryLoadingItem() {
    Box(modifier = Modifier.fillMaxWidth().padding(localAppDimens.current.pad16), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = primaryGreen)
    }
}

/**
 * The error text with a retry that refreshes the connections.
 */
@Composable
internal fun HistoryErrorItem(viewModel: HistoryViewModel) {
    // collectAsState subscribes to the view model's error flow, so the text follows it after a
    // retry. When the value is null, a generic message is shown.
    val error by viewModel.error.collectAsState()
    Column(modifier = Modifier.fillMaxWidth().padding(localAppDimens.current.pad16), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = error ?: "Something went wrong", color = Color.White)
        // Retry only calls refreshData. What the list shows next depends on the loading flag,
        // error and connections the parent passes back in.
        TextButton(onClick = { viewModel.refreshData() }) { Text("Retry") }
    }
}
