/*
 * Prints a summary of the loaded post screen to standard output when invoked as a suspend
 * function. It reads each of the four State holders once at call time, so the printed values
 * reflect that moment and not later updates.
 */
package org.elleria.peers.ui.postFullScreen

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.elleria.peers.models.CommentReactionItem
import org.elleria.peers.models.Post
import org.elleria.peers.models.ReactionType

/**
 * Success state logging coroutine for PostFullScreen
 */
internal class PostFullScreenSuccessLogger(
    private val isOwnPost: Boolean,
    private val postDelegate: State<Post?>,
    private val combinedItemsDelegate: State<List<CommentReactionItem>>,
    private val reactionsDelegate: State<Map<ReactionType, Int>>,
    private val userReactionsDelegate: State<Set<ReactionType>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        println("DEBUG_POSTSCREEN_SUCCESS_STATE: Screen successfully loaded and rendered")
        println("DEBUG_POSTSCREEN_SUCCESS_STATE: - Post loaded: ${postDelegate.value != null}")
        val combinedItems = combinedItemsDelegate.value
        println("DEBUG_POSTSCREEN_SUCCESS_STATE: - Combined items count: ${combinedItems.size}")
        val reactions = reactionsDelegate.value
        // This is the number of distinct reaction types in the map, not the sum of their Int
        // counts.
        println("DEBUG_POSTSCREEN_SUCCESS_STATE: - Reactions count: ${reactions.size}")
        val userReactions = userReactionsDelegate.value
        println("DEBUG_POSTSCREEN_SUCCESS_STATE: - User reactions count: ${userReactions.size}")
        println("DEBUG_POSTSCREEN_SUCCESS_STATE: - Is own post: $isOwnPost")
    }
}
