/*
 * Bundles the chat history screen's state, view models, nav controller and user id into a
 * LazyListScope function. When the lazy list builds its content, the call is forwarded to
 * chatHistoryScreenLazyListContent.
 */
package org.elleria.peers.ui.chat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.navigation.NavController

import org.elleria.peers.ui.analytics.AnalyticsViewModel

internal class ChatHistoryScreenLambda0(
    private val state: State<List<PostWithInteractions>>,
    private val screenName: String,
    private val chatViewModel: ChatHistoryViewModel,
    private val analyticsViewModel: AnalyticsViewModel,
    private val navController: NavController,
    private val myUserId: String
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // The scope is passed last, after the captured values, to match that function's parameter
        // order.
        return chatHistoryScreenLazyListContent(
            state,
            screenName,
            chatViewModel,
            analyticsViewModel,
            navController,
            myUserId,
            scope
        )
    }
}
