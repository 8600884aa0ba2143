package org.elleria.peers.ui.historyScreen

// Default content type for list items: every item has none.
private object NullContentType : (Any?) -> Any? {
    /**
     * Ignores the item; every item gets the same null type.
     */
    override fun invoke(value: Any?): Any? = null
}
