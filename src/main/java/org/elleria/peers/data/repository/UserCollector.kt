/*
 * Converts each emitted UserEntity to a FirestoreUser before passing it downstream.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.UserEntity
import org.elleria.peers.models.FirestoreUser

internal class UserCollector(
    private val downstream: FlowCollector<FirestoreUser?>,
) : FlowCollector<UserEntity?> {
    override suspend fun emit(value: UserEntity?) {
        // A null entity passes through as null instead of being dropped.
        downstream.emit(value?.toFirestoreUser())
    }
}
