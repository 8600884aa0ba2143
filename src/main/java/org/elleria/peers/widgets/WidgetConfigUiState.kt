/*
 * Immutable state holder whose defaults give a not-loading, error-free state with no connections,
 * no selections and both toggles off.
 */
package org.elleria.peers.widgets

data class WidgetConfigUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val connections: List<WidgetFriend> = emptyList(),
    val selectedConnectionIds: List<String> = emptyList(),
    val showMyPosts: Boolean = false,
    val showEveryone: Boolean = false
)
