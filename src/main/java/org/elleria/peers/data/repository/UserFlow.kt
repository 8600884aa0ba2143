/*
 * Exposes a flow of nullable UserEntity as a flow of nullable FirestoreUser; every collect
 * re-collects the upstream and delegates conversion to UserCollector.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.UserEntity
import org.elleria.peers.models.FirestoreUser

internal class UserFlow(
    private val upstream: Flow<UserEntity?>,
) : Flow<FirestoreUser?> {
    override suspend fun collect(collector: FlowCollector<FirestoreUser?>) {
        upstream.collect(collector = UserCollector(collector))
    }
}
