/*
 * Turns a per-reaction key lambda into the index-based key function a lazy list calls, via
 * items[index].
 */
package org.elleria.peers.ui.postFullScreen

import org.elleria.peers.models.ReactionType

class ReactionModeKeyFunction(
    private val key: (ReactionType) -> Any,
    private val items: List<ReactionType>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key.invoke(items[index])
}
