/*
 * Wraps a per-item content-type function so it can be looked up by list index.
 */
package org.elleria.peers.ui.chat

private class ChatHistoryItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    return contentType(items.get(index))
  }
}
