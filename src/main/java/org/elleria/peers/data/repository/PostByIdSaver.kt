/*
 * Converts the remote Post into a PostEntity and inserts it through the repository database's post
 * DAO; insert errors propagate to the caller.
 */
package org.elleria.peers.data.repository

import org.elleria.peers.data.local.db.entities.PostEntity
import org.elleria.peers.models.Post

internal class PostByIdSaver(
    private val repository: PeersRepositoryImpl,
    private val remotePost: Post,
) {
    suspend fun run() {
        val postDao = repository.database.postDao()
        postDao.insertPost(PostEntity.fromPost(remotePost))
    }
}
