package org.elleria.peers.data.repository

/**
 * Refresh multiple users one after another
 */
internal suspend fun PeersRepositoryImpl.refreshUsers(userIds: List<String>) {
    // Users are refreshed in turn; each one finishes before the next starts.
    userIds.forEach { userId ->
        refreshUserWithRetry(userId)
    }
}
