/*
 * Stores every argument of one ReactionsSection call, so a later call with a composer and an
 * integer can repeat it. invoke passes the stored values unchanged, followed by the two values it
 * receives.
 */
package org.elleria.peers.ui.postFullScreen

import androidx.compose.ui.Modifier

import org.elleria.peers.ui.analytics.AnalyticsViewModel

/* synthetic lambda class */
class ReactionsSectionLambda(
    private val label: String,
    private val onSelect: Function1<*, Unit>,
    private val onDismiss: Function0<Unit>,
    private val onClick: Function0<Unit>,
    private val expanded: Boolean,
    private val selected: Set<*>,
    private val transform: Function1<*, Unit>,
    private val enabled: Boolean,
    private val modifier: Modifier,
    private val viewModel: AnalyticsViewModel,
    private val count: Int,
    private val flags: Int
) : Function2<androidx.compose.runtime.Composer?, Int, Unit> {
    override operator fun invoke(composer: androidx.compose.runtime.Composer?, i: Int) {
        // The argument order must match ReactionsSection's parameters. The stored count and flags
        // come before the incoming composer and integer.
        ReactionsSection(label, onSelect, onDismiss, onClick, expanded, selected, transform, enabled, modifier, viewModel, count, flags, composer, i)
    }
}
