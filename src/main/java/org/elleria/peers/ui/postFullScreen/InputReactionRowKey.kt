/*
 * Turns an element-based key function into an index-based one: a Number index is unboxed and
 * list[i] goes to key.
 */
package org.elleria.peers.ui.postFullScreen

import kotlin.jvm.internal.Lambda

class InputReactionRowKey(
    private val key: Function1<Any?, Any?>,
    private val list: List<*>
) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return invoke((obj as Number).toInt())
    }

    fun invoke(i: Int): Any? {
        return key.invoke(list.get(i))
    }
}
