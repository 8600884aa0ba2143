package org.elleria.peers.ui.postFullScreen

// Default item key for the lazy list: no explicit key.
object ReactionSelectionRowNoKey : (Any?) -> Void? {
    /**
     * Returning null gives the lazy list no explicit item key.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
