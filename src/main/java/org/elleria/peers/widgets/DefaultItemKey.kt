package org.elleria.peers.widgets

// Default content type: items carry none
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Maps every item to null, so no item gets its own content type.
     */
    override fun invoke(item: Any?): Any? = null
}
