/*
 * A stateless function that returns null for any argument, shared through the INSTANCE field.
 */
package org.elleria.peers.ui.postFullScreen

import kotlin.jvm.internal.Lambda

class EnhancedReactionRowNoKey : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = EnhancedReactionRowNoKey()
    }
}
