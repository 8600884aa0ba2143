/*
 * Records the friend-invite popup as seen, then calls onDismiss; if saving throws, onDismiss never
 * runs.
 */
package org.elleria.peers.ui.common

import org.elleria.peers.data.preferences.PreferencesRepository

internal suspend fun dismissFriendCodePopup(
    preferencesRepository: PreferencesRepository,
    onDismiss: () -> Unit,
) {
    preferencesRepository.markFriendInvitePopupSeen()
    onDismiss()
}
