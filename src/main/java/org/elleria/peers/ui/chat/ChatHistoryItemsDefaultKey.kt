/*
 * A key function that ignores its argument and always returns null.
 */
package org.elleria.peers.ui.chat

private val ChatHistoryItemsDefaultKey: (Any?) -> Any? =
  object : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
      return null
    }
  }
