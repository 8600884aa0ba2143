/*
 * Renders one entry of the reaction selection row as a ReactionButton showing the reaction's emoji
 * and how many times it was chosen, taken from the reactions count map.
 */
package org.elleria.peers.ui.postFullScreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.elleria.peers.models.ReactionType

class ReactionSelectionRowItem(
    private val items: List<ReactionType>,
    private val reactions: Map<ReactionType, Int>,
    private val onReactionSelected: (ReactionType) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val type = items[index]
        // A type missing from the map counts as 0; for example, reactions = {A: 3} gives B a count
        // of 0.
        val count = reactions[type] ?: 0
        // A positive count is passed through as is; zero or negative counts take the else branch,
        // shown as 0 with isSelected forced to false.
        if (count > 0) {
            val emoji = type.getEmojiForReactionType()

            ReactionButton(
                emoji = emoji,
                countOfSelectedReactions = count,
                onClick = remember(onReactionSelected, type) {
                    {
                        onReactionSelected(type)
                    }
                }
            )
        }else{
            val emoji = type.getEmojiForReactionType()

            ReactionButton(
                emoji = emoji,
                countOfSelectedReactions = 0,
                isSelected = false,
                onClick = remember(onReactionSelected, type) {
                    {
                        onReactionSelected(type)
                    }
                }
            )
        }
    }
}
