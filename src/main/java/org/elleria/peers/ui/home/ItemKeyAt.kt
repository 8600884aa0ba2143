/*
 * Maps an index to the key computed for the item at that index in items.
 */
package org.elleria.peers.ui.home

private class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
