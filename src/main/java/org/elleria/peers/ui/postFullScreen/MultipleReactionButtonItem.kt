/*
 * Renders one lazy-list entry as a padded emoji Text, looking up the reaction type by its index in
 * the list it was built with.
 */
package org.elleria.peers.ui.postFullScreen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.elleria.peers.models.ReactionType

class MultipleReactionButtonItem(
    private val items: List<ReactionType>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size or this throws, so pass the same list the lazy
        // container counts.
        val type = items[index]
        val emoji = type.getEmojiForReactionType()
        Text(
            text = emoji,
            modifier = Modifier.padding(2.dp),
            fontSize = MaterialTheme.typography.headlineMedium.fontSize
        )
    }
}
