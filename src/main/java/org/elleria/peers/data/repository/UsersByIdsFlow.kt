/*
 * Converts each emitted list of user entities into a map keyed by uid, emitting one map per source
 * list.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.UserEntity
import org.elleria.peers.models.FirestoreUser

private class UsersByIdsFlow(
    private val source: Flow<List<UserEntity>>
) : Flow<Map<String, FirestoreUser>> {
    override suspend fun collect(collector: FlowCollector<Map<String, FirestoreUser>>) {
        // If two entities share a uid, associate keeps the later one.
        source.collect { entities ->
            collector.emit(entities.associate { it.uid to it.toFirestoreUser() })
        }
    }
}
