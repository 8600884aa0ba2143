/*
 * Renders the body of a chat history screen inside a scaffold's padding as one of four states: a
 * centred spinner while loading, a full-screen error, an empty-state prompt, or a lazy list of
 * posts. The class takes the screen's state holders and collaborators as constructor values and
 * exposes them through an `invoke` operator, so an instance is called like a composable with the
 * padding. Each state logs an analytics event once when it enters composition. A snackbar can be
 * drawn over whichever state is showing, driven by the shared mutable snackbar flag and message.
 */
package org.elleria.peers.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import org.jetbrains.compose.resources.Font
import org.elleria.peers.models.PostDetailData
import org.elleria.peers.models.ReactionType
import org.elleria.peers.theme.errorColor
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.theme.secondaryLightGray
import org.elleria.peers.ui.analytics.AnalyticsViewModel

import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res

/**
 * The `State` and `MutableState` holders are read with `.value` during composition, so a change to
 * any of them recomposes `invoke`. The plain values (`isLoading`, `error`) only change when the
 * caller builds a new instance.
 */
internal class ChatHistoryScreenPaddedContent(
    private val isLoading: Boolean,
    private val analyticsViewModel: AnalyticsViewModel,
    private val screenName: String,
    private val error: String?,
    private val connectionId: String,
    private val postsWithInteractionsState: State<List<PostWithInteractions>>,
    private val currentUserId: String,
    private val viewModel: ChatHistoryViewModel,
    private val navController: NavController,
    private val conversationDetailsState: State<List<PostDetailData>>,
    private val showErrorSnackbarState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>
) {
    /**
     * Callers pass the scaffold's content padding so that this content does not sit under bars
     * drawn by the scaffold.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Padding is applied twice in order: first the scaffold insets, then a further 16dp on the
        // left and right. Every branch, and the snackbar, is laid out inside that reduced area.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Loading has priority: while `isLoading` is true, neither the error nor the posts are
            // looked at, whatever their values.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = primaryGreen
                )
                // This runs in an effect, so it logs once each time this branch is displayed, not
                // on every recomposition.
                LaunchedEffect(Unit) {
                    analyticsViewModel.logEvent("$screenName showing loading")
                }
            } else {
                // The full-screen error appears only when there is an error and no conversation
                // details. With details present the error is not shown here, and only the snackbar
                // below can surface a message. This check reads `conversationDetailsState`, while
                // the empty and list branches read `postsWithInteractionsState`. For example, an
                // error with non-empty details but no posts falls through to the "No posts yet"
                // view.
                if (error != null && conversationDetailsState.value.isEmpty()) {
                    // Keyed on `error`, so the effect restarts and reports again when the message
                    // text changes. Recompositions with the same message do not repeat it.
                    LaunchedEffect(error) {
                        chatHistoryErrorEffect(analyticsViewModel, error, screenName, connectionId)
                    }
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = "Error loading chat history",
                            color = Color.White,
                            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                            fontFamily = FontFamily(
                                Font(
                                    resource = Res.font.Nunito_Medium
                                )
                            ),
                            textAlign = TextAlign.Center,
                        )

                        Spacer(modifier = Modifier.height(8.dp))

                        // The raw error string is shown as given, in the error colour, beneath the
                        // fixed heading.
                        Text(
                            text = error,
                            color = errorColor,
                            fontSize = MaterialTheme.typography.titleLarge.fontSize,
                            fontFamily = FontFamily(
                                Font(
                                    resource = Res.font.Nunito_Medium
                                )
                            ),
                            textAlign = TextAlign.Center,
                        )
                    }
                } else {
                    // An empty post list with no qualifying error shows the prompt instead of an
                    // empty `LazyColumn`.
                    if (postsWithInteractionsState.value.isEmpty()) {
                        // Like the loading log, this fires once each time the empty state is
                        // displayed.
                        LaunchedEffect(Unit) {
                            analyticsViewModel.logEvent("$screenName showing No posts")
                        }
                        Column(
                            modifier = Modifier.align(Alignment.Center),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                        ) {
                            Text(
                                text = "No posts yet",
                                color = Color.White,
                                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                                fontFamily = FontFamily(
                                    Font(
                                        resource = Res.font.Nunito_Medium
                                    )
                                ),
                                textAlign = TextAlign.Center
                            )

                            Spacer(modifier = Modifier.height(8.dp))

                            Text(
                                text = "Take a photo to share with this connection",
                                color = Color.LightGray,
                                fontSize = MaterialTheme.typography.titleLarge.fontSize,
                                fontFamily = FontFamily(
                                    Font(
                                        resource = Res.font.Nunito_Medium
                                    )
                                ),
                                textAlign = TextAlign.Center,
                            )
                        }
                    } else {
                        // `rememberLazyListState` keeps the scroll position across recompositions
                        // only while this branch stays in composition. Leaving for the loading or
                        // empty state and coming back starts a fresh state.
                        val listState = rememberLazyListState()
                        // Keyed on `Unit`, so the event fires once per entry into the list branch.
                        // Going from the empty state to the list logs "showing history" again.
                        LaunchedEffect(Unit) {
                            analyticsViewModel.logEvent("$screenName showing history")
                        }
                        // `reverseLayout = true` lays items out from the bottom up, so the first
                        // item emitted sits at the bottom edge and the list starts scrolled there.
                        // The items are produced by `ChatHistoryScreenLambda0` from the posts
                        // state and the collaborators passed to it. The spacing between items
                        // comes from the app dimension `pad16`.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            reverseLayout = true,
                            verticalArrangement = Arrangement.spacedBy(
                                localAppDimens.current.pad16
                            ),
                            content = ChatHistoryScreenLambda0(
                                postsWithInteractionsState,
                                screenName,
                                viewModel,
                                analyticsViewModel,
                                navController,
                                currentUserId
                            )
                        )
                    }
                }
            }

            // Error snackbar
            if (showErrorSnackbarState.value && errorMessageState.value != null && conversationDetailsState.value.isNotEmpty()) {
                // The snackbar needs all three conditions: the flag set, a message present, and
                // conversation details non-empty. This makes it the counterpart of the full-screen
                // error, which only shows when details are empty. Because it sits after the
                // branches in the same `Box`, it is drawn on top of any of them, aligned to the
                // bottom centre.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(localAppDimens.current.pad16),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The action and the content both receive `errorMessageState`. The action also
                    // receives `showErrorSnackbarState`, so the button can change the state that
                    // decides whether this snackbar is drawn.
                    Snackbar(
                        action = { ChatHistoryErrorAction(showErrorSnackbarState, errorMessageState) },
                        containerColor = secondaryLightGray,
                        contentColor = Color.White,
                        content = { ChatHistorySnackbarContent(errorMessageState) }
                    )
                }
            }
        }
    }
}
