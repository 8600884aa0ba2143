/*
 * A key function that returns null for every item it is given.
 */
package org.elleria.peers.ui.home

private object NoItemKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
