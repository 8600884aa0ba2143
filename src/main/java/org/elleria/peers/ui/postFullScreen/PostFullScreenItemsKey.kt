package org.elleria.peers.ui.postFullScreen

/**
 * Internal helper class that represents the key function for lazy items.
 */
class PostFullScreenItemsKey(
    private val key: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
