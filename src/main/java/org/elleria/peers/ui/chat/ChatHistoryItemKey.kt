/*
 * Wraps a per-item key function so it takes a list index.
 */
package org.elleria.peers.ui.chat

private class ChatHistoryItemKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any {
    return key(items.get(index))
  }
}
