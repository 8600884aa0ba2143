/*
 * Draws an input reaction button for the list element at an index. The button is marked when
 * userReactions already holds that reaction, and clicks go to onReactionSelected.
 */
package org.elleria.peers.ui.postFullScreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.elleria.peers.models.ReactionType

class InputReactionRowItem(
    private val list: List<*>,
    private val userReactions: Set<ReactionType>,
    private val onReactionSelected: (ReactionType) -> Unit
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        i: Int
    ) {
        // The cast throws if the element is not a ReactionType.
        val reactionType = list.get(i) as ReactionType
        InputReactionButton(
            getEmojiForReactionType(reactionType),
            userReactions.contains(reactionType)
        ) {
            onReactionSelected.invoke(reactionType)
        }
    }
}
