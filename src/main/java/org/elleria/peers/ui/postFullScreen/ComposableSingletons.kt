/*
 * Keeps two composable lambdas for the post full screen as single shared values, each wrapping a
 * nested INSTANCE object under a fixed integer key.
 */
package org.elleria.peers.ui.postFullScreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas for the post full screen, created once and reused.
object `ComposableSingletons$PostFullScreenScreenKt` {
  /**
   * Key -208298597 identifies this lambda to the composer, and false marks it untracked. It takes
   * only the Composer and an Int argument.
   */
  internal val `lambda$_208298597`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -208298597, false, `ComposableSingletons$PostFullScreenScreenKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * This three-argument form receives a LazyItemScope, so it can serve as an item body inside a
   * lazy list.
   */
  internal val `lambda$_1028885647`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1028885647, false,
      `ComposableSingletons$PostFullScreenScreenKt$1`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
}
