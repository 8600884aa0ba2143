package org.elleria.peers.data.repository

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.data.local.db.entities.PostEntity
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Post

class PeersRepositoryImpl(
    private val database: PeersDatabase,
    private val firestoreService: FirebaseFirestoreService,
    private val TAG: String,
    private val _isRefreshingPosts: MutableStateFlow<Boolean>
) : PeersRepository {

    override fun getPostsSharedWithUser(userId: String): Flow<List<Post>> {
        Log.d(TAG, "Getting posts shared with user: $userId")

        // flowOn runs the database and network work on the IO dispatcher, whatever context
        // collects the flow.
        return flow {
            // Get connections for the user
            val connections = database.connectionDao().getUserConnectionsSuspend(userId)

            // Extract post IDs shared with this user
            val postIds = mutableListOf<String>()
            connections.forEach { connection ->
                when (userId) {
                    connection.user1Id -> postIds.addAll(connection.postsUser2)
                    connection.user2Id -> postIds.addAll(connection.postsUser1)
                }
            }

            // Fetch posts by IDs
            if (postIds.isNotEmpty()) {
                val postsFlow = database.postDao().getPostsByIds(postIds)
                // emitAll suspends until postsFlow completes, so the remote refresh below starts
                // only after that, not alongside it.
                emitAll(postsFlow.map { postEntities -> postEntities.map { it.toPost() } })
            } else {
                // Collectors still get one value when no posts are shared.
                emit(emptyList<Post>())
            }

            // Refresh the connections and the shared posts from the remote source
            _isRefreshingPosts.value = true
            // The finally block resets the refresh flag even when the remote refresh throws.
            try {
                refreshUserConnections(userId)

                // After refreshing, fetch the shared posts again from Firestore
                val updatedConnections =
                    database.connectionDao().getUserConnectionsSuspend(userId)
                val updatedPostIds = mutableListOf<String>()
                updatedConnections.forEach { connection ->
                    when (userId) {
                        connection.user1Id -> updatedPostIds.addAll(connection.postsUser2)
                        connection.user2Id -> updatedPostIds.addAll(connection.postsUser1)
                    }
                }

                if (updatedPostIds.isNotEmpty()) {
                    // One fetch per ID, run in order. A failed fetch is dropped, so a single bad
                    // post doesn't stop the others from being saved.
                    val updatedPosts = updatedPostIds.mapNotNull { postId ->
                        firestoreService.getPostById(postId).getOrNull()
                    }

                    if (updatedPosts.isNotEmpty()) {
                        // Save updated posts to local DB
                        withContext(Dispatchers.IO) {
                            savePostsLocally(updatedPosts)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing shared posts: ${e.message}", e)
            } finally {
                _isRefreshingPosts.value = false
            }
        }.flowOn(Dispatchers.IO)
    }

    override suspend fun refreshPostById(postId: String): Boolean {
        Log.d(TAG, "Refreshing post by ID: $postId")
        _isRefreshingPosts.value = true
        return try {
            val result = firestoreService.getPostById(postId)

            // This return leaves refreshPostById itself, and the finally block still clears the
            // flag.
            result.exceptionOrNull()?.let { exception ->
                Log.e(TAG, "Error refreshing post: ${exception.message}", exception)
                return false
            }

            result.getOrNull()?.let { post ->
                // Update the local database
                database.postDao().insertPost(PostEntity.fromPost(post))
                return true
            }

            return false
        } catch (e: Exception) {
            Log.e(TAG, "Error refreshing post: ${e.message}", e)
            false
        } finally {
            _isRefreshingPosts.value = false
        }
    }

    override suspend fun createPost(ownerId: String, ownerUsername: String, storageUrl: String): String? {
        Log.d(TAG, "Creating post for user: $ownerId")
        return try {
            // Create post domain model
            val post = Post(
                id = "",
                ownerId = ownerId,
                ownerUsername = ownerUsername,
                emptyList(),
                createdAt = Clock.System.now().toEpochMilliseconds(),
                updatedAt = Clock.System.now().toEpochMilliseconds(),
                storageUrl = storageUrl
            )

            // Create in Firestore
            val result = firestoreService.createPost(post)

            result.exceptionOrNull()?.let { exception ->
                Log.e(TAG, "Error creating post: ${exception.message}", exception)
                return null
            }

            // Failure has already returned null above, so this yields the post Firestore returned.
            // Its id is the one returned, not the empty id sent.
            val createdPost = result.getOrThrow()

            // Save to local database
            database.postDao().insertPost(PostEntity.fromPost(createdPost))

            // Return the created post ID
            createdPost.id
        } catch (e: Exception) {
            Log.e(TAG, "Error creating post: ${e.message}", e)
            null
        }
    }

}
