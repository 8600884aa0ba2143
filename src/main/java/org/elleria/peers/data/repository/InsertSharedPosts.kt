/*
 * Maps each Post to a PostEntity, keeping list order, then hands the whole batch to the post DAO
 * in a single insert.
 */
package org.elleria.peers.data.repository

import org.elleria.peers.data.local.db.entities.PostEntity
import org.elleria.peers.models.Post

internal suspend fun PeersRepositoryImpl.insertSharedPosts(remotePosts: List<Post>) {
    val postEntities =
        remotePosts.map { post ->
            PostEntity.fromPost(post)
        }

    database.postDao().insertPosts(postEntities)
}
