/*
 * Turns an item-based key function into an index-based one by applying it to items[i].
 */
package org.elleria.peers.widgets

private class ItemKeyAt(
    private val key: (item: Any) -> Any,
    private val items: List<WidgetFriend>
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
