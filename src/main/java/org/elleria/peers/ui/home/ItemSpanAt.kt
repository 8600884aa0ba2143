/*
 * Maps a grid index to the span chosen for the item at that index, passing the span scope through
 * unchanged.
 */
package org.elleria.peers.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAt(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        // An index outside items throws IndexOutOfBoundsException.
        return span(p1, items[p2])
    }
}
