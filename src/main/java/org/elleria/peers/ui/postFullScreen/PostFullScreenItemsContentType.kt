package org.elleria.peers.ui.postFullScreen

/**
 * Internal helper class that represents the content type function for lazy items.
 */
class PostFullScreenItemsContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Looks up the item at index. An out-of-range index makes List.get throw.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
