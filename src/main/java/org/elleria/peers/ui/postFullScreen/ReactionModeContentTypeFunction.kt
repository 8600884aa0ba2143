/*
 * Adapts a per-reaction contentType lambda to the index-based form a lazy list calls, by looking
 * up items[index].
 */
package org.elleria.peers.ui.postFullScreen

import org.elleria.peers.models.ReactionType

class ReactionModeContentTypeFunction(
    private val contentType: (ReactionType) -> Any,
    private val items: List<ReactionType>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
