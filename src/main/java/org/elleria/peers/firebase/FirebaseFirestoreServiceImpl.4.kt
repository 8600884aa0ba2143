package org.elleria.peers.firebase

import com.google.firebase.firestore.CollectionReference
import kotlinx.coroutines.tasks.await
import org.elleria.peers.models.Connection
import org.elleria.peers.models.Post

/**
 * Firestore access for posts. Errors are returned as Result.failure rather than thrown.
 */
class FirebaseFirestoreServiceImpl(
    private val postsCollection: CollectionReference,
) : FirebaseFirestoreService {

    // ---- Posts ----

    /**
     * Get posts shared directly with the user
     */
    override suspend fun getPostsSharedWithUser(userId: String): Result<List<Post>> {
        return try {
            val snapshot = postsCollection
                .whereArrayContains("sharedWith", userId)
                .get()
                .await()
            
            // The document ID replaces whatever id the mapped object carries, and documents that
            // map to null are dropped.
            val posts = snapshot.documents.mapNotNull { doc ->
                doc.toObject(Post::class.java)?.copy(id = doc.id)
            }
            
            Result.success(posts)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Get posts shared with user through connections
     * (posts that the other user in each connection is sharing with the user)
     * 
     * Logic: For each connection where the user is involved:
     * - If user is user1: get posts that user2 is sharing (postsUser2 array)
     * - If user is user2: get posts that user1 is sharing (postsUser1 array)
     * Only return posts from connections, not from direct sharedWith on posts.
     */
    override suspend fun getPostsSharedWithUserFromConnections(userId: String): Result<List<Post>> {
        val startTime = System.currentTimeMillis()
        println("DEBUG_SHARED_POSTS: ========== Starting getPostsSharedWithUserFromConnections ==========")
        println("DEBUG_SHARED_POSTS: User ID: $userId")
        return try {
            // Get all connections where this user is involved
            println("DEBUG_SHARED_POSTS: Step 1 - Getting user connections...")
            // A failed connection lookup fails the whole call. No partial list is built from posts
            // shared directly.
            val connectionsResult = getUserConnections(userId)
            if (connectionsResult.isFailure) {
                val error = connectionsResult.exceptionOrNull()
                println("DEBUG_SHARED_POSTS: ❌ Failed to get user connections: ${error?.message ?: "Unknown error"}")
                return Result.failure(error ?: Exception("Failed to get user connections"))
            }
            
            val connections = connectionsResult.getOrNull() ?: emptyList()
            println("DEBUG_SHARED_POSTS: ✅ Retrieved ${connections.size} connections")
            
            // Log connection details
            connections.forEachIndexed { index, conn ->
                println("DEBUG_SHARED_POSTS: Connection $index: ${conn.id}")
                println("DEBUG_SHARED_POSTS:   - User1: ${conn.user1Id} (${conn.user1Name}) - ${conn.postsUser1.size} posts")
                println("DEBUG_SHARED_POSTS:   - User2: ${conn.user2Id} (${conn.user2Name}) - ${conn.postsUser2.size} posts")
            }
            
            // Collect post IDs that are shared with this user through connections
            // These are posts that the OTHER user in the connection is sharing
            val sharedPostIds = mutableSetOf<String>()
            
            println("DEBUG_SHARED_POSTS: Step 2 - Extracting post IDs shared with user...")
            // The set removes duplicate IDs, so a post shared through two connections is fetched
            // once. Insertion order is kept, and that order decides the order of the result.
            for (connection in connections) {
                // Branches are checked in order, so a connection with the same ID on both sides
                // only reads postsUser2. Connections that don't include the user add nothing.
                when (userId) {
                    connection.user1Id -> {
                        // User1 is being shared with by user2 (postsUser2)
                        val postsFromUser2 = connection.postsUser2
                        println("DEBUG_SHARED_POSTS: User is user1 in connection ${connection.id}, adding ${postsFromUser2.size} posts from user2")
                        println("DEBUG_SHARED_POSTS:   - Post IDs: ${postsFromUser2.joinToString(", ")}")
                        sharedPostIds.addAll(postsFromUser2)
                    }
                    connection.user2Id -> {
                        // User2 is being shared with by user1 (postsUser1)
                        val postsFromUser1 = connection.postsUser1
                        println("DEBUG_SHARED_POSTS: User is user2 in connection ${connection.id}, adding ${postsFromUser1.size} posts from user1")
                        println("DEBUG_SHARED_POSTS:   - Post IDs: ${postsFromUser1.joinToString(", ")}")
                        sharedPostIds.addAll(postsFromUser1)
                    }
                    else -> {
                        println("DEBUG_SHARED_POSTS: ⚠️ User $userId not found in connection ${connection.id} (user1: ${connection.user1Id}, user2: ${connection.user2Id})")
                    }
                }
            }
            
            println("DEBUG_SHARED_POSTS: Total unique post IDs found: ${sharedPostIds.size}")
            println("DEBUG_SHARED_POSTS: Post IDs: ${sharedPostIds.joinToString(", ")}")
            
            // Returning early skips the fetch loop, so a user with no connections, or only empty
            // share lists, gets an empty success.
            if (sharedPostIds.isEmpty()) {
                println("DEBUG_SHARED_POSTS: ⚠️ No posts found, returning empty list")
                println("DEBUG_SHARED_POSTS: ========== Completed in ${System.currentTimeMillis() - startTime}ms (empty result) ==========")
                return Result.success(emptyList())
            }
            
            // Fetch all posts by their IDs
            println("DEBUG_SHARED_POSTS: Step 3 - Fetching ${sharedPostIds.size} posts by ID...")
            val posts = mutableListOf<Post>()
            var successCount = 0
            var failCount = 0
            
            // Each ID is one sequential getPostById call. For example, 30 shared IDs cost 30 round
            // trips after the connections query.
            for (postId in sharedPostIds) {
                println("DEBUG_SHARED_POSTS: Fetching post: $postId")
                val postResult = getPostById(postId)
                // A post that is missing or fails to load is counted and skipped. The call still
                // succeeds with whatever posts did load.
                if (postResult.isSuccess) {
                    val post = postResult.getOrNull()
                    if (post != null) {
                        posts.add(post)
                        successCount++
                        println("DEBUG_SHARED_POSTS: ✅ Successfully fetched post $postId (owner: ${post.ownerId}, created: ${post.createdAt})")
                    } else {
                        failCount++
                        println("DEBUG_SHARED_POSTS: ❌ Post $postId returned null")
                    }
                } else {
                    failCount++
                    val error = postResult.exceptionOrNull()
                    println("DEBUG_SHARED_POSTS: ❌ Failed to fetch post $postId: ${error?.message ?: "Unknown error"}")
                }
            }
            
            println("DEBUG_SHARED_POSTS: Post fetching summary: $successCount successful, $failCount failed")
            println("DEBUG_SHARED_POSTS: Final post list size: ${posts.size}")
            posts.forEach { post ->
                println("DEBUG_SHARED_POSTS: Post ${post.id}: owner=${post.ownerId}, url=${post.storageUrl}")
            }
            
            // The durations logged here count from startTime and cover the connection lookup plus
            // every post fetch.
            println("DEBUG_SHARED_POSTS: ========== Completed successfully in ${System.currentTimeMillis() - startTime}ms ==========")
            Result.success(posts)
        } catch (e: Exception) {
            println("DEBUG_SHARED_POSTS: ❌ Exception after ${System.currentTimeMillis() - startTime}ms: ${e.message}")
            e.printStackTrace()
            println("DEBUG_SHARED_POSTS: ========== Failed with exception ==========")
            Result.failure(e)
        }
    }

}
