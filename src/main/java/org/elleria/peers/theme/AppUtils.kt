/*
 * Supplies the current Dimens to composables: ProvideAppUtils installs a value for its content,
 * and both property spellings read the same CompositionLocal.
 */
package org.elleria.peers.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The Dimens set chosen by DimenTheme; outside it the compact-medium set applies.
 */
val LocalAppDimens: ProvidableCompositionLocal<Dimens> = staticCompositionLocalOf { compactMediumDimens }

/**
 * Without this JvmName, the getter would clash on the JVM with the getter of LocalAppDimens, since
 * both would compile to the same name.
 */
@get:JvmName("getLocalAppDimensLower")
val localAppDimens: ProvidableCompositionLocal<Dimens>
    get() = LocalAppDimens

@Composable
fun ProvideAppUtils(dimens: Dimens, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalAppDimens provides dimens, content = content)
}
