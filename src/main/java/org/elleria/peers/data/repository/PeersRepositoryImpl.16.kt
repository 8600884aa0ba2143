package org.elleria.peers.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.models.PostDetailData

class PeersRepositoryImpl(
    private val database: PeersDatabase,
    private val coroutineScope: CoroutineScope
) : PeersRepository {

    override suspend fun getUserFriends(userId: String): Flow<List<FirestoreUser>> {
        logCacheTest("USER_FRIENDS", "Getting user friends for: $userId")
        // The refresh runs in the background, so the cached rows are returned right away and fresh
        // data arrives later through the database Flow.
        coroutineScope.launch {
            refreshUserFriendsWithRetry(userId)
        }
        return database.connectionDao().getUserConnections(userId)
            .map { connections ->
            if (connections.isEmpty()) {
                logCacheTest("USER_FRIENDS", "No connections found for user: $userId")
                return@map emptyList<FirestoreUser>()
            }
            logCacheTest("USER_FRIENDS", "Processing ${connections.size} user connections")
            // Users are read once per connection emission, so a change to the user table alone
            // does not re-emit this Flow.
            val userMap = database.userDao().getAllUsers().first().associateBy { it.id }
            
            val friendsList = connections.mapNotNull { connection ->
                // The friend is whichever side of the connection is not the given user
                val friendId = if (connection.user1Id == userId) connection.user2Id else connection.user1Id
                // A friend whose user row is not cached yet is dropped, so the list can be shorter
                // than the connection count.
                userMap[friendId]
            }
            logCacheTest("USER_FRIENDS", "Returning ${friendsList.size} friends")
            friendsList
        }.distinctUntilChanged().onEach {
            logCacheTest("USER_FRIENDS", "Friends Flow emitting ${it.size} friends")
        }.flowOn(Dispatchers.IO)
    }

    override suspend fun getConnectionLastPostTime(connectionId: String): Flow<Long> {
        logCacheTest("LAST_POST_TIME", "Getting last post time for connection: $connectionId")
        // Any change to the posts table re-runs this block, and distinctUntilChanged keeps equal
        // results from reaching collectors.
        return database.connectionDao().getConnectionById(connectionId).combine(database.postDao().getAllPosts()) { entity, posts ->
            if (entity == null) {
                logCacheTest("LAST_POST_TIME", "Connection not found: $connectionId")
                return@combine 0L
            }
            val connection = entity.toConnectionWithCommentsAndReactions()
            val allPostIds = connection.postsUser1 + connection.postsUser2
            if (allPostIds.isEmpty()) {
                logCacheTest("LAST_POST_TIME", "No posts in connection: $connectionId")
                0L
            } else {
                // A post counts at its later timestamp, so one created at 100 and updated at 250
                // counts as 250. The result is 0 when none of the ids match a cached post.
                val latestTimestamp = posts.filter { it.id in allPostIds }.maxOfOrNull { maxOf(it.createdAt, it.updatedAt) } ?: 0L
                logCacheTest("LAST_POST_TIME", "Latest post timestamp: $latestTimestamp")
                latestTimestamp
            }
        }.distinctUntilChanged().flowOn(Dispatchers.IO)
    }

    override suspend fun getConversationDetails(connectionId: String): Flow<List<PostDetailData>> {
        logCacheTest("CONVERSATION", "Getting conversation details for connection: $connectionId")
        coroutineScope.launch {
            refreshConversationWithRetry(connectionId)
        }
        
        return database.connectionDao().getConnectionById(connectionId).combine(
            database.postDao().getAllPosts()
        ) { entity, posts ->
            if (entity == null) {
                logCacheTest("CONVERSATION", "Connection not found: $connectionId")
                return@combine emptyList<PostDetailData>()
            }
            val connection = entity.toConnectionWithCommentsAndReactions()
            val allPostIds = connection.postsUser1 + connection.postsUser2
            val userIds = setOf(connection.user1Id, connection.user2Id)
            if (allPostIds.isEmpty()) {
                logCacheTest("CONVERSATION", "No posts in connection: $connectionId")
                return@combine emptyList<PostDetailData>()
            }
            logCacheTest("CONVERSATION", "Processing ${allPostIds.size} posts for connection")
            val postEntities = posts.filter { it.id in allPostIds }
            val postDetailsList = mutableListOf<PostDetailData>()
            // The details list must be filled before it is sorted below.
            runBlocking {
                loadPostDetails(
                    postEntities = postEntities,
                    postDetailsList = postDetailsList,
                    repository = this@PeersRepositoryImpl,
                    userIds = userIds
                )
            }
            // Newest first by creation time; edits do not move a post.
            val sortedPostDetails = postDetailsList.sortedByDescending { it.post.createdAt }
            logCacheTest("CONVERSATION", "Returning ${sortedPostDetails.size} posts with details")
            sortedPostDetails
        }.distinctUntilChanged { old, new ->
            if (old.size != new.size) return@distinctUntilChanged false
            // Items are compared by post id and list sizes only, so an edit that keeps every count
            // the same does not re-emit.
            old.zip(new).all { (oldItem, newItem) ->
                oldItem.post.id == newItem.post.id &&
                oldItem.comments.size == newItem.comments.size &&
                oldItem.reactions.size == newItem.reactions.size &&
                oldItem.commentUsernames.size == newItem.commentUsernames.size
            }
        }.onEach { 
            logCacheTest("CONVERSATION", "Flow emitting ${it.size} posts with full details")
        }.flowOn(Dispatchers.IO)
    }
}
