package org.elleria.peers.ui.profile

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Provides access to function2 objects without allocating anonymous instances at the call site
 */
@Suppress("OPT_IN_USAGE_FILE_LEVEL", "UNCHECKED_CAST")
object ComposableSingletonsProfileScreen {
    // Back icon tinted white
    internal val `lambda$965710178`: Function2<Composer, Int, Unit> = composableLambdaInstance(
            key = 965710178, tracked = false, block = ProfileScreenBackLambdaWhite) as Function2<Composer, Int, Unit>

    // Back icon tinted transparent
    internal val `lambda$-55722023`: Function2<Composer, Int, Unit> = composableLambdaInstance(
            key = -55722023, tracked = false, block = ProfileScreenBackLambdaTransparent) as Function2<Composer, Int, Unit>
}
