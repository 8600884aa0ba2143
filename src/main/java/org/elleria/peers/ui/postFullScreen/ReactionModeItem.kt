/*
 * Builds one reaction-mode list entry: the reaction at index is shown through
 * TransformingReactionButton and marked selected when userReactions contains it.
 */
package org.elleria.peers.ui.postFullScreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.elleria.peers.models.ReactionType

class ReactionModeItem(
    private val items: List<ReactionType>,
    private val userReactions: Set<ReactionType>,
    private val onClick: () -> Unit,
    private val onReactionSelected: (ReactionType) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val type = items[index]
        val isSelected = type in userReactions
        val emoji = type.getEmojiForReactionType()
        TransformingReactionButton(
            emoji = emoji,
            isSelected = isSelected,
            onClick = remember(onClick, onReactionSelected, type) {
                {
                    onClick()
                    onReactionSelected(type)
                }
            }
        )
    }
}
