/*
 * Turns a content-type function that takes list elements into one that takes an index: the boxed
 * index is unboxed, its element is fetched and passed to contentType.
 */
package org.elleria.peers.ui.postFullScreen

import kotlin.jvm.internal.Lambda

class EnhancedReactionRowContentType(
    private val contentType: Function1<Any?, Any?>,
    private val list: List<*>
) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return invoke((obj as Number).toInt())
    }

    fun invoke(i: Int): Any? {
        return contentType.invoke(list.get(i))
    }
}
