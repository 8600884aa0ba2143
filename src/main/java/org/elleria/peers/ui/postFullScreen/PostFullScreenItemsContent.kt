/*
 * Renders one row of a lazy list: the comment or reaction entry at the given index, stretched to
 * full width, followed by a fixed vertical gap taken from the app dimensions.
 */
package org.elleria.peers.ui.postFullScreen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.elleria.peers.models.CommentReactionItem
import org.elleria.peers.theme.localAppDimens

/**
 * Content composable for lazy list items that renders CombinedCommentReactionItem.
 */
class PostFullScreenItemsContent(
    private val items: List<CommentReactionItem>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        CombinedCommentReactionItem(
            items[index],
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(modifier = Modifier.height(localAppDimens.current.vertical25))
    }
}
