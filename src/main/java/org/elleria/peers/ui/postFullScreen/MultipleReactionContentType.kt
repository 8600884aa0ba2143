/*
 * Turns a per-element content-type function into one taking an index: the boxed index is unboxed
 * and list[i] goes to contentType.
 */
package org.elleria.peers.ui.postFullScreen

import kotlin.jvm.internal.Lambda

class MultipleReactionContentType(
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
