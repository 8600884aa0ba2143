/*
 * Converts one FirestoreUser to a UserEntity and stores it through the user DAO.
 */
package org.elleria.peers.data.repository

import org.elleria.peers.data.local.db.entities.UserEntity
import org.elleria.peers.models.FirestoreUser

internal suspend fun PeersRepositoryImpl.insertUser(user: FirestoreUser) {
    database
        .userDao()
        .insertUser(UserEntity.fromFirestoreUser(user))
}
