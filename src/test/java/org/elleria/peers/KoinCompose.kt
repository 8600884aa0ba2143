package org.elleria.peers

import androidx.compose.runtime.CompositionLocal
import org.koin.compose.LocalKoinApplication
import org.koin.compose.LocalKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext

/**
 * koin-compose reads its default Koin once per process and keeps it; each test's PeersApp starts Koin anew, so
 * before a test composes the app, the default is pointed at that one (the app itself starts Koin once).
 */
@OptIn(KoinInternalApi::class)
internal fun pointComposeAtThisKoin() {
    val holder = CompositionLocal::class.java.getDeclaredField("defaultValueHolder").apply { isAccessible = true }
    val lazyHolder = Class.forName("androidx.compose.runtime.LazyValueHolder").getConstructor(Function0::class.java)
    holder.set(LocalKoinApplication, lazyHolder.newInstance({ GlobalContext.get() }))
    holder.set(LocalKoinScope, lazyHolder.newInstance({ GlobalContext.get().scopeRegistry.rootScope }))
}
