package org.elleria.peers.data.repository

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.ConnectionEntity
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Connection
import org.elleria.peers.models.Reaction

class CachedConnectionsMapCollector<T>(
    private val downstream: FlowCollector<List<Connection>>,
    private val repository: PeersRepositoryImpl
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val entities = value as List<ConnectionEntity>
        Log.d(repository.TAG,"Flow emitting ${entities.size} connections")
        val connections = entities.map {
            val connection = it.toConnectionWithCommentsAndReactions()
            // Posts of both users are combined, so comments and reactions are loaded for every
            // post in the connection, not per connection id.
            val posts = connection.postsUser1  + connection.postsUser2
            val comments = mutableListOf<Comment>()
            val reactions = mutableListOf<Reaction>()
            // Fills comments and reactions for all posts of both users
            repository.enrichPosts(posts,comments,reactions)
            // enrichPosts returns only after loading finishes, so both lists are complete when
            // copied into the connection.
            connection.copy(comments = comments, reactions = reactions)
        }
        downstream.emit(connections)
    }
}
