package org.elleria.peers.ui.postFullScreen

/**
 * Default function for items that maps every item to null.
 */
object PostFullScreenItemsDefaultKey : Function1<Any, Any?> {
    /**
     * Every item, duplicates included, maps to null. Its argument is never read.
     */
    override fun invoke(item: Any): Any? = null
}
