/*
 * Turns an item-based content-type function into an index-based one by applying it to items[i].
 */
package org.elleria.peers.widgets

private class ItemContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<WidgetFriend>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
