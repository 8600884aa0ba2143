package org.elleria.peers.widgets

import androidx.compose.runtime.Composable

// Renders nothing.
internal val challengeWidgetEmptyLambda = @Composable {
}
