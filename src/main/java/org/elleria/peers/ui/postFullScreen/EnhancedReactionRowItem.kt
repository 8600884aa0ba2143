/*
 * Draws one reaction button for the list element at an index. The button shows that reaction's
 * count and whether the user already picked it, and clicks go to onReactionSelected with that
 * reaction.
 */
package org.elleria.peers.ui.postFullScreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.elleria.peers.models.ReactionType

class EnhancedReactionRowItem(
    private val list: List<*>,
    private val reactions: Map<ReactionType, Int>,
    private val userReactions: Set<ReactionType>,
    private val onReactionSelected: (ReactionType) -> Unit
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        i: Int
    ) {
        // The element is cast to ReactionType, so a list holding anything else throws here.
        val reactionType = list.get(i) as ReactionType
        // A reaction missing from the map counts as 0, which also makes the last button flag
        // false.
        val intValue = reactions.get(reactionType) ?: 0
        EnhancedReactionButton(
            getEmojiForReactionType(reactionType),
            intValue,
            userReactions.contains(reactionType),
            intValue > 0
        ) {
            onReactionSelected.invoke(reactionType)
        }
    }
}
