/*
 * Reads and writes the app's Cloud Firestore data: user profiles, username records, two-user
 * connections, posts, the comments and reactions stored inside connection documents, FCM tokens
 * and invite codes. Nearly every suspend method awaits its Firestore task inside try/catch and
 * turns a thrown exception into Result.failure, so callers check results rather than catch.
 * getUserConnections is the hub: friend lists, shared-post lookups and
 * findConnectionsContainingPost build on its two queries and its side-swapping. The comment and
 * reaction methods then read or write the connections that findConnectionsContainingPost returns.
 * The observe methods wrap snapshot listeners in callbackFlow and remove them when the flow
 * closes, and a code written by generateAndStoreInviteCode can be read back as an Invite for
 * processInvite and removed with deleteInviteCode.
 */
package org.elleria.peers.firebase

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.datetime.Clock
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Connection
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.models.Invite
import org.elleria.peers.models.Post
import org.elleria.peers.models.Reaction
import org.elleria.peers.models.UsernameDocument

/**
 * Implements FirebaseFirestoreService over one FirebaseFirestore instance. Every collection
 * reference below is taken from that instance when the object is constructed, so each method works
 * against the same database.
 */
class FirebaseFirestoreServiceImpl : FirebaseFirestoreService {
    /**
     * getInstance() returns the instance tied to the default Firebase app, so a second object of
     * this class talks to the same database and shares the same listeners and cache.
     */
    private val firestore = FirebaseFirestore.getInstance()
    private val usersCollection = firestore.collection("Users")
    /**
     * Declared internal rather than private, so code elsewhere in the same module that is handed
     * this object can read connections and posts directly.
     */
    internal val connectionsCollection = firestore.collection("connections")
    internal val postsCollection = firestore.collection("posts")
    private val usernamesCollection = firestore.collection("usernames")
    private val inviteCodesCollection = firestore.collection("invite_codes")
    /**
     * Invite codes are drawn only from these ten digit characters, so a six-character code has
     * 10^6 = 1,000,000 possible values and may start with one or more zeros.
     */
    private val charPool = ('0'..'9').toList()

    /**
     * A createdAt of 0 is treated as unset and replaced with the current epoch milliseconds before
     * the write. The document ID is the user's uid, and set replaces whatever is already stored
     * under that ID. The returned user is the copy that was saved, so the caller sees the stamped
     * time.
     */
    override suspend fun createUser(user: FirestoreUser): Result<FirestoreUser> {
        return try {
            val userToSave = if (user.createdAt == 0L) {
                user.copy(createdAt = Clock.System.now().toEpochMilliseconds())
            } else {
                user
            }
            // user.uid equals userToSave.uid because the copy changes only createdAt, so either
            // can serve as the document ID.
            usersCollection.document(user.uid).set(userToSave).await()
            println("Successfully created user in Firestore: ${user.uid}")
            Result.success(userToSave)
        } catch (e: Exception) {
            println("Error creating user in Firestore: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * A missing document is reported as success(null), not as a failure, so callers can tell "no
     * such user" apart from a read error. toObject can also yield null, and that null passes
     * through the same way.
     */
    override suspend fun getUserById(userId: String): Result<FirestoreUser?> {
        return try {
            val snapshot = usersCollection.document(userId).get().await()
            if (snapshot.exists()) {
                val user = snapshot.toObject(FirestoreUser::class.java)
                Result.success(user)
            } else {
                println("User not found in Firestore: $userId")
                Result.success(null)
            }
        } catch (e: Exception) {
            println("Error getting user from Firestore: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * set without merge options replaces the whole stored document with this object, and unlike
     * createUser nothing is stamped, so a createdAt of 0 is written as 0.
     */
    override suspend fun updateUser(user: FirestoreUser): Result<FirestoreUser> {
        return try {
            usersCollection.document(user.uid).set(user).await()
            Result.success(user)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Builds friend entries from the names copied onto each connection, so no user document is
     * read per friend. Only uid and userName carry data, and the other fields get empty strings,
     * zeros, an empty list and false. There is one entry per matching connection and no
     * deduplication, unlike getUserFriends, which collects IDs into a set and then reads full user
     * documents.
     */
    override suspend fun getUserFriendsForWidget(userId: String): Result<List<FirestoreUser>> {
        println("DEBUG_WIDGET_FRIENDS: ========== getUserFriendsForWidget called for user ID: $userId ==========")
        return try {
            // First get all connections for this user
            println("DEBUG_WIDGET_FRIENDS: Getting connections for user ID: $userId")
            // A failed connection load is passed on as this call's failure. A failure with no
            // exception object gets a generic Exception in its place.
            val connectionsResult = getUserConnections(userId)
            if (connectionsResult.isFailure) {
                val error = connectionsResult.exceptionOrNull()?.message ?: "Unknown error"
                println("DEBUG_WIDGET_FRIENDS: ❌ Failed to get user connections: $error")
                return Result.failure(connectionsResult.exceptionOrNull() ?: Exception("Failed to get user connections"))
            }
            val connections = connectionsResult.getOrNull() ?: emptyList()
            println("DEBUG_WIDGET_FRIENDS: Found ${connections.size} connections for user ID: $userId")
            // For each connection, extract the friend's information
            val friends = mutableListOf<FirestoreUser>()
            for ((index, connection) in connections.withIndex()) {
                println("DEBUG_WIDGET_FRIENDS: Processing connection #${index + 1}: ${connection.id}")
                println("DEBUG_WIDGET_FRIENDS:   - User1: ${connection.user1Id} (${connection.user1Name})")
                println("DEBUG_WIDGET_FRIENDS:   - User2: ${connection.user2Id} (${connection.user2Name})")
                // getUserConnections moves userId onto one side of every connection it returns,
                // but both sides are checked here. Example: signed-in A asks for A's friends, and
                // a stored {user1: B, user2: A} comes back swapped as {user1: A, user2: B}, so
                // this branch adds B.
                if (connection.user1Id == userId) {
                    friends.add(FirestoreUser(
                        connection.user2Id,
                        connection.user2Name,
                        "",
                        "",
                        0L,
                        0L,
                        emptyList(),
                        false
                    ))
                    println("DEBUG_WIDGET_FRIENDS: ✅ Added friend from user2: ${connection.user2Name} (${connection.user2Id})")
                } else if (connection.user2Id == userId) {
                    friends.add(FirestoreUser(
                        connection.user1Id,
                        connection.user1Name,
                        "",
                        "",
                        0L,
                        0L,
                        emptyList(),
                        false
                    ))
                    println("DEBUG_WIDGET_FRIENDS: ✅ Added friend from user1: ${connection.user1Name} (${connection.user1Id})")
                } else {
                    println("DEBUG_WIDGET_FRIENDS: ⚠️ User $userId not found in connection ${connection.id}")
                }
            }
            println("DEBUG_WIDGET_FRIENDS: ========== Returning ${friends.size} friends for user ID: $userId ==========")
            friends.forEachIndexed { index, friend ->
                println("DEBUG_WIDGET_FRIENDS: Friend #${index + 1}: ${friend.userName} (${friend.uid})")
            }
            Result.success(friends)
        } catch (e: Exception) {
            println("DEBUG_WIDGET_FRIENDS: ❌ Exception in getUserFriendsForWidget: ${e.message}")
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * Declared between methods but still initialised during construction, before any method can
     * run. Token documents are keyed by user ID, so each user has one token document.
     */
    private val fcmTokensCollection = firestore.collection("fcm_tokens")

    /**
     * The write is awaited, so this returns success(true) only once it is stored. A failed write is
     * logged by the failure listener and returned as a failure.
     */
    override suspend fun updateUserDeviceToken(userId: String, token: String): Result<Boolean> {
        return try {
            // set replaces the document, so storing a new token for the same user overwrites the
            // earlier one and leaves only the "token" field.
            fcmTokensCollection.document(userId).set(mapOf("token" to token))
                .addOnSuccessListener {
                    println("FCM token stored successfully for user: $userId")
                }
                .addOnFailureListener { e ->
                    println("Error storing FCM token: ${e.message}")
                }.await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * update changes only the widgetEnabled field. Firestore rejects an update on a document that
     * does not exist, so this fails if the user document has not been created yet.
     */
    override suspend fun updateWidgetStatus(userId: String, enabled: Boolean): Result<Boolean> {
        return try {
            usersCollection.document(userId).update("widgetEnabled", enabled).await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Matches on the stored "username" field with the lowercased input, not on the document ID. It
     * finds a record only when that field itself holds the lowercase form. Any error, including a
     * query failure, comes back as null, the same as no match.
     */
    override suspend fun getUsernameDocument(username: String): UsernameDocument? {
        try {
            // Search for any document where the "username" field matches
            val query = usernamesCollection
                .whereEqualTo("username", username.lowercase())
                .get()
                .await()

            // If several documents share the username, only the first one in the query result is
            // used.
            return if (!query.isEmpty) {
                query.documents[0].toObject(UsernameDocument::class.java)
            } else {
                null
            }

        } catch (e: Exception) {
            println("Error getting username document: ${e.message}")
            return null
        }
    }

    /**
     * The lowercased username is the document ID, so usernames that differ only in letter case map
     * to the same document and the second one is refused. The stored data is the document exactly
     * as passed, with no change of case.
     */
    override suspend fun createUsernameDocument(usernameDocument: UsernameDocument): Result<UsernameDocument> {
        try {
            // First check if username already exists
            val existing = usernamesCollection
                .document(usernameDocument.username.lowercase())
                .get()
                .await()
                .takeIf { it.exists() }
            // A failed lookup throws and is returned as a failure. The check and the
            // write are separate calls, not one atomic step.
            if (existing != null) {
                // The lookup found a document under this ID, so nothing is written and the
                // existing record stays as it is.
                return Result.failure(Exception("Username already exists"))
            }

            // Save to Firestore using the lowercased username as document ID
            usernamesCollection
                .document(usernameDocument.username.lowercase())
                .set(usernameDocument)
                .await()

            // Returns the object that was passed in. It is written unchanged, so it matches what
            // is now stored.
            println("Successfully created username document: ${usernameDocument.username}")
            return Result.success(usernameDocument)

        } catch (e: Exception) {
            println("Error creating username document: ${e.message}")
            return Result.failure(e)
        }
    }

    /**
     * Firestore does not report an error when deleting a document that does not exist, so a
     * username with no record still returns success(true).
     */
    override suspend fun deleteUsernameDocument(username: String): Result<Boolean> {
        return try {
            usernamesCollection
                .document(username.lowercase())
                .delete()
                .await()
            
            println("Successfully deleted username document: $username")
            Result.success(true)
        } catch (e: Exception) {
            println("Error deleting username document: ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun createConnection(connection: Connection): Result<Connection> {
        return try {
            // document() with no path only makes a new random ID on the client and writes nothing.
            // The ID is also copied into the object, so a later toObject on this document gets the
            // ID back.
            val connectionToCreate = if (connection.id.isEmpty()) {
                // Generate a new ID if not provided
                connection.copy(id = connectionsCollection.document().id)
            } else {
                connection
            }

            // Use the connection ID as the document ID
            connectionsCollection
                .document(connectionToCreate.id)
                .set(connectionToCreate)
                .await()

            // The result carries the generated ID, which callers need for later calls such as
            // addPostToConnection or updateConnection.
            Result.success(connectionToCreate)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * As with getUserById, a missing document is success(null) rather than a failure.
     */
    override suspend fun getConnectionById(connectionId: String): Result<Connection?> {
        return try {
            val document = connectionsCollection
                .document(connectionId)
                .get()
                .await()

            val connection = if (document.exists()) {
                document.toObject(Connection::class.java)
            } else {
                null
            }

            Result.success(connection)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A pair of users can be stored in either order, so both orientations are queried one after
     * the other. The first direction that matches wins, and within a query only its first document
     * is used.
     */
    override suspend fun getConnectionByUsers(user1Id: String, user2Id: String): Result<Connection?> {
        return try {
            // First try user1Id -> user2Id
            val query1 = connectionsCollection
                .whereEqualTo("user1Id", user1Id)
                .whereEqualTo("user2Id", user2Id)
                .get()
                .await()

            if (!query1.isEmpty) {
                val connection = query1.documents[0].toObject(Connection::class.java)
                return Result.success(connection)
            }

            // Then try user2Id -> user1Id
            val query2 = connectionsCollection
                .whereEqualTo("user1Id", user2Id)
                .whereEqualTo("user2Id", user1Id)
                .get()
                .await()

            if (!query2.isEmpty) {
                val connection = query2.documents[0].toObject(Connection::class.java)
                return Result.success(connection)
            }

            // No connection found
            Result.success(null)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Runs two equality queries, one on each side, and puts the user on a fixed side in each
     * result. When userId is the signed-in user, every returned connection has that user as user1,
     * which is what findConnectionsContainingPost relies on. When userId is someone else, the
     * swaps leave userId as user2. Results where the user is stored as user1 come first, followed
     * by the user2 matches.
     */
    override suspend fun getUserConnections(userId: String): Result<List<Connection>> {
        return try {
            // Fall back to the given user ID when nobody is signed in
            val authenticatedUser = Firebase.auth.currentUser
            // With nobody signed in, currentUserId equals userId, so the side-swapping treats the
            // given user as if they were signed in.
            val currentUserId = authenticatedUser?.uid ?: userId
            
            // Query where the given user is user1
            val user1Query = connectionsCollection
                .whereEqualTo("user1Id", userId)
                .get().await()
                
            // Query where the given user is user2
            val user2Query = connectionsCollection
                .whereEqualTo("user2Id", userId)
                .get().await()
            
            // The two queries are awaited one after the other, and either failure ends up in the
            // catch below as a failure result.
            val connections = mutableListOf<Connection>()
            
            // Process connections where the given user is user1
            user1Query.documents.forEach { doc ->
                val connection = doc.toObject(Connection::class.java)
                
                // Documents that cannot be mapped to a Connection are skipped silently.
                connection?.let {
                    // Keep as is when the signed-in user is user1, otherwise swap the two sides
                    if (it.user1Id == currentUserId) {
                        connections.add(it)
                    } else {
                        // Swap user1 and user2 data
                        val normalizedConnection = it.copy(
                            user1Id = it.user2Id,
                            user1Name = it.user2Name,
                            postsUser1 = it.postsUser2,
                            user2Id = it.user1Id,
                            user2Name = it.user1Name,
                            postsUser2 = it.postsUser1
                        )
                        // Swapping moves the whole side, IDs, names and post lists together, so
                        // postsUser1 still belongs to user1Id. Example: stored {user1: X, posts
                        // [p1]; user2: Y, posts [p2]} becomes {user1: Y, posts [p2]; user2: X,
                        // posts [p1]}.
                        connections.add(normalizedConnection)
                    }
                }
            }
            
            // Process connections where the given user is user2
            user2Query.documents.forEach { doc ->
                val connection = doc.toObject(Connection::class.java)
                
                connection?.let {
                    // Swap the two sides when the signed-in user is user2, otherwise keep as is
                    if (it.user2Id == currentUserId) {
                        // Here the signed-in user is the stored user2, so the sides are swapped to
                        // put them first. Example: signed-in A with stored {user1: B, user2: A}
                        // becomes {user1: A, user2: B}, with the post lists following their
                        // owners.
                        connections.add(it.copy(
                            user1Id = it.user2Id,
                            user1Name = it.user2Name,
                            postsUser1 = it.postsUser2,
                            user2Id = it.user1Id,
                            user2Name = it.user1Name,
                            postsUser2 = it.postsUser1
                        ))
                    } else {
                        connections.add(it)
                    }
                }
            }
            
            Result.success(connections)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun updateConnection(connection: Connection): Result<Connection> {
        return try {
            // Use the connection's id as the document ID
            connectionsCollection.document(connection.id).set(connection).await()
            // The object is written whole, including its comments and reactions lists, so whatever
            // those lists hold replaces the stored arrays. A connection with an empty id has no
            // document to name, so give it an ID through createConnection first.
            Result.success(connection)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun addPostToConnection(connectionId: String, postId: String, isUser1: Boolean): Result<Boolean> {
        // isUser1 picks which side's list gets the post: postsUser1 for true, postsUser2 for
        // false.
        val fieldToUpdate = if (isUser1) "postsUser1" else "postsUser2"
        
        return try {
            // arrayUnion adds the ID only if the array does not already hold it, so repeating the
            // call for the same post changes nothing. update fails if the connection document does
            // not exist.
            connectionsCollection.document(connectionId)
                .update(fieldToUpdate, FieldValue.arrayUnion(postId))
                .await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Unlike getUserFriendsForWidget, this reads each friend's full user document. Friend IDs are
     * gathered in a set first, so two connections with the same friend lead to one read.
     */
    override suspend fun getUserFriends(userId: String): Result<List<FirestoreUser>> {
        try {
            println("DEBUG_WIDGET: getUserFriends called for user ID: $userId")
            
            // First try to get connections
            println("DEBUG_WIDGET: Getting connections for user ID: $userId")
            val connectionsResult = getUserConnections(userId)
            if (connectionsResult.isFailure) {
                println("DEBUG_WIDGET: Failed to get user connections: ${connectionsResult.exceptionOrNull()?.message ?: "Unknown error"}")
                return Result.failure(connectionsResult.exceptionOrNull() ?: Exception("Failed to get user connections"))
            }
            
            val connections = connectionsResult.getOrNull() ?: emptyList()
            println("DEBUG_WIDGET: Found ${connections.size} connections for user ID: $userId")
            
            // Extract friend IDs from connections
            val friendIds = mutableSetOf<String>()
            // Connections that name userId on neither side add nothing. The when checks user1Id
            // first.
            connections.forEach { connection ->
                when {
                    connection.user1Id == userId -> friendIds.add(connection.user2Id)
                    connection.user2Id == userId -> friendIds.add(connection.user1Id)
                }
            }
            
            println("DEBUG_WIDGET: Extracted ${friendIds.size} friend IDs from connections")
            
            // If no friends found through connections, return empty list
            if (friendIds.isEmpty()) {
                println("DEBUG_WIDGET: No friends found for user ID: $userId")
                return Result.success(emptyList())
            }
            
            // Fetch user details for each friend
            val friends = mutableListOf<FirestoreUser>()
            // Reads run one after another, in the insertion order of the set. A friend whose read
            // fails or whose document is missing is logged and left out, and the call as a whole
            // still succeeds.
            for (friendId in friendIds) {
                println("DEBUG_WIDGET: Fetching user details for friend ID: $friendId")
                val userResult = getUserById(friendId)
                if (userResult.isSuccess) {
                    val user = userResult.getOrNull()
                    if (user != null) {
                        println("DEBUG_WIDGET: Successfully fetched user: ${user.userName} (${user.uid})")
                        friends.add(user)
                    } else {
                        println("DEBUG_WIDGET: User not found for ID: $friendId")
                    }
                } else {
                    println("DEBUG_WIDGET: Failed to fetch user for ID: $friendId - ${userResult.exceptionOrNull()?.message}")
                }
            }
            
            println("DEBUG_WIDGET: Returning ${friends.size} friends for user ID: $userId")
            return Result.success(friends)
        } catch (e: Exception) {
            println("DEBUG_WIDGET: Exception in getUserFriends: ${e.message}")
            e.printStackTrace()
            return Result.failure(e)
        }
    }

    // ---- Posts ----

    /**
     * Get posts shared directly with the user
     */
    override suspend fun getPostsSharedWithUser(userId: String): Result<List<Post>> {
        return try {
            // array-contains matches documents whose sharedWith array holds userId as one of its
            // elements. This reads the per-post sharing list, not the connection lists that
            // getPostsSharedWithUserFromConnections uses.
            val snapshot = postsCollection
                .whereArrayContains("sharedWith", userId)
                .get()
                .await()
            
            // The stored id field is replaced with the document ID, so each returned post can be
            // passed to getPostById, updatePost or deletePost. Documents that fail to map are
            // dropped.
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
            // userId is compared with each side, so this gives the same result whether
            // getUserConnections put the user first or second. Example: userId U and connection
            // {user1: V, postsUser1 [a]; user2: U, postsUser2 [b]} matches the second branch and
            // adds a, the post V shares.
            for (connection in connections) {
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
            
            // The set removes post IDs that several connections share, so each post is read once.
            // Posts come back in the order their IDs were first seen.
            println("DEBUG_SHARED_POSTS: Total unique post IDs found: ${sharedPostIds.size}")
            println("DEBUG_SHARED_POSTS: Post IDs: ${sharedPostIds.joinToString(", ")}")
            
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
            
            // Each post is fetched with its own awaited read. A blank ID, a missing document or a
            // failed read raises failCount, and that post is left out rather than failing the
            // whole call.
            for (postId in sharedPostIds) {
                println("DEBUG_SHARED_POSTS: Fetching post: $postId")
                val postResult = getPostById(postId)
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
            
            println("DEBUG_SHARED_POSTS: ========== Completed successfully in ${System.currentTimeMillis() - startTime}ms ==========")
            Result.success(posts)
        } catch (e: Exception) {
            println("DEBUG_SHARED_POSTS: ❌ Exception after ${System.currentTimeMillis() - startTime}ms: ${e.message}")
            e.printStackTrace()
            println("DEBUG_SHARED_POSTS: ========== Failed with exception ==========")
            Result.failure(e)
        }
    }

    /**
     * Works like getPostsSharedWithUserFromConnections, but only for connections whose other side
     * is in connectionUserIds. An empty connectionUserIds selects nothing, so the result is an
     * empty list with no post reads.
     */
    override suspend fun getPostsSharedWithUserFromSpecificConnections(
        userId: String,
        connectionUserIds: List<String>
    ): Result<List<Post>> {
        return try {
            val connectionsResult = getUserConnections(userId)
            if (connectionsResult.isFailure) {
                return Result.failure(connectionsResult.exceptionOrNull() ?: Exception("Failed to get user connections"))
            }
            
            val connections = connectionsResult.getOrNull() ?: emptyList()
            val relevantConnections = connections.filter { connection ->
                (connection.user1Id == userId && connectionUserIds.contains(connection.user2Id)) ||
                (connection.user2Id == userId && connectionUserIds.contains(connection.user1Id))
            }
            
            val postIds = mutableSetOf<String>()
            // The filter above guarantees that userId sits on one side of each connection here. If
            // user1Id is not userId, the user is user2, and the other side's list is postsUser1.
            relevantConnections.forEach { connection ->
                if (connection.user1Id == userId) {
                    postIds.addAll(connection.postsUser2)
                } else {
                    postIds.addAll(connection.postsUser1)
                }
            }
            
            if (postIds.isEmpty()) {
                return Result.success(emptyList())
            }
            
            val posts = mutableListOf<Post>()
            // Posts whose read fails or whose document is missing are skipped without any log
            // entry.
            for (postId in postIds) {
                val postResult = getPostById(postId)
                if (postResult.isSuccess) {
                    postResult.getOrNull()?.let { post ->
                        posts.add(post)
                    }
                }
            }
            
            Result.success(posts)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun createPost(post: Post): Result<Post> {
        return try {
            // If post ID is empty, generate a new one
            val postToCreate = if (post.id.isEmpty()) {
                // Gets a fresh random ID on the client, as createConnection does, so the stored
                // document ID and the post's id field are the same.
                post.copy(id = postsCollection.document().id)
            } else {
                post
            }
            
            postsCollection.document(postToCreate.id).set(postToCreate).await()
            Result.success(postToCreate)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun getPostById(postId: String): Result<Post?> {
        println("FirebaseFirestoreServiceImpl: Getting post by ID: $postId")
        
        // A blank ID is turned away before any read and counts as a failure, not as "not found".
        // Callers such as the shared-post loops then count it among the failed posts.
        if (postId.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Post ID is blank, returning error")
            return Result.failure(Exception("Invalid post ID: ID cannot be blank"))
        }
        
        return try {
            val document = postsCollection.document(postId).get().await()
            
            if (document.exists()) {
                println("FirebaseFirestoreServiceImpl: Post found with ID: $postId")
                // The ID passed in overwrites whatever id the stored data holds, so the returned
                // post always names the document it came from.
                val post = document.toObject(Post::class.java)?.copy(id = postId)
                Result.success(post)
            } else {
                println("FirebaseFirestoreServiceImpl: Post not found with ID: $postId")
                Result.success(null)
            }
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error getting post by ID: $postId - ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun getUserPosts(userId: String): Result<List<Post>> {
        return try {
            val querySnapshot = postsCollection
                .whereEqualTo("ownerId", userId)
                .get()
                .await()
            
            val posts = ArrayList<Post>()
            // No orderBy is given, so the list is not sorted by createdAt. Each post's id is set
            // to its document ID before it is added.
            querySnapshot.documents.forEach { document ->
                // Make sure we're using the Firebase document ID
                document.toObject(Post::class.java)?.let { post ->
                    val postWithId = post.copy(id = document.id)
                    posts.add(postWithId)
                    println("DEBUG: Retrieved post with ID: ${document.id}, created at: ${post.createdAt}")
                }
            }
            
            Result.success(posts)
        } catch (e: Exception) {
            println("DEBUG: Error getting user posts: ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun sharePostWithConnections(post: Post, connectionIds: List<String>): Result<List<String>> {
        return try {
            // Returns the user IDs that were on the other side of each connection the post was
            // added to, in the order of connectionIds.
            val sharedWithUserIds = mutableListOf<String>()
            
            // Update each connection to include the post
            for (connectionId in connectionIds) {
                // Connections that cannot be loaded, do not exist or fail to take the post are
                // skipped, so the returned list can be shorter than connectionIds.
                val connection = getConnectionById(connectionId).getOrNull()
                if (connection != null) {
                    // The post goes into postsUser1 only when its owner is the connection's user1.
                    // An owner who is user2, or who is on neither side, has it filed under
                    // postsUser2.
                    val isUser1 = connection.user1Id == post.ownerId
                    // post.id must already hold the stored post's ID, since that value is what
                    // gets added to the connection's list.
                    if (addPostToConnection(connectionId, post.id, isUser1).isFailure) continue
                    
                    // Add the other user ID to the list
                    if (isUser1) {
                        sharedWithUserIds.add(connection.user2Id)
                    } else {
                        sharedWithUserIds.add(connection.user1Id)
                    }
                }
            }
            
            Result.success(sharedWithUserIds)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun updatePost(post: Post): Result<Post> {
        return try {
            // set replaces the whole post document with this object, so any field the object lacks
            // is removed from the stored post.
            postsCollection.document(post.id).set(post).await()
            Result.success(post)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun deletePost(postId: String): Result<Boolean> {
        return try {
            // Only the post document is removed, and its ID stays in any connection post lists.
            // findConnectionsContainingPost then returns nothing for it, because it first checks
            // that the post exists.
            postsCollection.document(postId).delete().await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun addComment(postId: String, comment: Comment): Result<Comment> {
        println("FirebaseFirestoreServiceImpl: Adding comment to post ID: $postId")
        
        // Comments are stored in connection documents, not in the post, so a usable post ID is
        // needed to find the connection.
        if (postId.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Post ID is blank, cannot add comment")
            return Result.failure(Exception("Cannot add comment: Post ID cannot be blank"))
        }
        
        return try {
            // Generate new ID if needed
            val commentWithId = if (comment.id.isEmpty()) {
                // The posts collection serves only as an ID generator here, and nothing is written
                // to it. postId is set only on this path. A comment that arrives with an ID keeps
                // its own postId, and getPostComments matches on that field.
                val newId = postsCollection.document().id
                comment.copy(id = newId, postId = postId)
            } else {
                comment
            }
            
            // Find all connections that might contain this post
            val connections = findConnectionsContainingPost(postId)
            // The comment is refused when the post exists but no connection of the signed-in user
            // lists it, or when nobody is signed in.
            if (connections.isEmpty()) {
                println("FirebaseFirestoreServiceImpl: No connections found containing post ID: $postId")
                return Result.failure(Exception("Cannot add comment: No connections found containing this post"))
            }
            
            // Add comment to the first connection that contains the post
            val connection = connections.first()
            // Only the first connection returned is written. Connections that list the post in
            // postsUser1 come before those that list it in postsUser2.
            println("FirebaseFirestoreServiceImpl: Adding comment to connection ID: ${connection.id}")
            
            // Add comment to connection's comments array
            val commentRef = connectionsCollection.document(connection.id)
            // arrayUnion compares whole values, so an identical comment object already in the
            // array is not added a second time.
            commentRef.update("comments", FieldValue.arrayUnion(commentWithId)).await()
            
            println("FirebaseFirestoreServiceImpl: Comment added successfully with ID: ${commentWithId.id}")
            Result.success(commentWithId)
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error adding comment: ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun getPostComments(postId: String): Result<List<Comment>> {
        println("FirebaseFirestoreServiceImpl: Getting comments for post ID: $postId")
        
        if (postId.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Post ID is blank, cannot get comments")
            return Result.failure(Exception("Cannot get comments: Post ID cannot be blank"))
        }
        
        // No matching connection gives an empty list, not a failure, whereas addComment fails in
        // the same case.
        return try {
            // Find all connections that might contain this post
            val connections = findConnectionsContainingPost(postId)
            
            // Collect all comments for this post from all connections
            val comments = mutableListOf<Comment>()
            for (connection in connections) {
                // Only comments whose postId matches are taken, because one connection's comments
                // array holds the comments for every post in that connection.
                val postComments = connection.comments.filter { it.postId == postId }
                comments.addAll(postComments)
            }
            
            println("FirebaseFirestoreServiceImpl: Found ${comments.size} comments for post ID: $postId")
            Result.success(comments)
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error getting comments: ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun deleteComment(postId: String, commentId: String): Result<Boolean> {
        println("FirebaseFirestoreServiceImpl: Deleting comment with ID: $commentId from post ID: $postId")
        
        if (postId.isBlank() || commentId.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Invalid parameters for deleting comment")
            return Result.failure(Exception("Cannot delete comment: Invalid parameters"))
        }
        
        return try {
            // Find all connections that might contain this post
            val connections = findConnectionsContainingPost(postId)
            if (connections.isEmpty()) {
                println("FirebaseFirestoreServiceImpl: No connections found containing post ID: $postId")
                return Result.failure(Exception("Cannot delete comment: No connections found containing this post"))
            }
            
            // Find which connection has this comment
            var targetConnection: Connection? = null
            // Stops at the first connection holding a comment with both matching IDs. Matching
            // entries in later connections are left alone.
            for (connection in connections) {
                if (connection.comments.any { it.id == commentId && it.postId == postId }) {
                    targetConnection = connection
                    break
                }
            }
            
            if (targetConnection == null) {
                println("FirebaseFirestoreServiceImpl: Comment not found in any connection")
                return Result.failure(Exception("Cannot delete comment: Comment not found"))
            }
            
            // Remove comment from the target connection
            val removedComments = targetConnection.comments.filter { 
                it.id == commentId && it.postId == postId
            }
            
            // arrayRemove takes out every entry that matches both IDs and leaves the rest of the
            // stored array, including entries added since the read, in place.
            connectionsCollection.document(targetConnection.id)
                .update("comments", FieldValue.arrayRemove(*removedComments.toTypedArray()))
                .await()
            
            println("FirebaseFirestoreServiceImpl: Comment deleted from connection ID: ${targetConnection.id}")
            Result.success(true)
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error deleting comment: ${e.message}")
            Result.failure(e)
        }
    }

    // Add reaction to a post
    override suspend fun addReaction(postId: String, reaction: Reaction): Result<Reaction> {
        println("FirebaseFirestoreServiceImpl: Adding reaction to post ID: $postId")

        if (postId.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Post ID is blank, cannot add reaction")
            return Result.failure(Exception("Cannot add reaction: Post ID cannot be blank"))
        }

        return try {
            // Generate a new ID for the reaction if not provided
            val reactionToAdd = if (reaction.id.isEmpty()) {
                // As in addComment, a new ID comes from the posts collection without a write, and
                // postId is filled in only on this path.
                val newId = postsCollection.document().id
                reaction.copy(
                    id = newId,
                    postId = postId
                )
            } else {
                reaction
            }

            // Find the connection containing this post
            val connectionsContainingPost = findConnectionsContainingPost(postId)

            if (connectionsContainingPost.isEmpty()) {
                println("FirebaseFirestoreServiceImpl: No connections found containing post ID: $postId")
                return Result.failure(Exception("Cannot add reaction: No connections found containing this post"))
            }

            // Use the first connection found
            val connectionId = connectionsContainingPost.first().id
            println("FirebaseFirestoreServiceImpl: Adding reaction to connection ID: $connectionId")

            // Use arrayUnion to add the reaction to the connection's reactions list
            connectionsCollection.document(connectionId)
                .update("reactions", FieldValue.arrayUnion(reactionToAdd))
                .await()

            println("FirebaseFirestoreServiceImpl: Reaction added successfully with ID: ${reactionToAdd.id}")
            Result.success(reactionToAdd)
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error adding reaction: ${e.message}")
            Result.failure(e)
        }
    }

    // Get all reactions for a post
    override suspend fun getPostReactions(postId: String): Result<List<Reaction>> {
        println("FirebaseFirestoreServiceImpl: Getting reactions for post ID: $postId")

        if (postId.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Post ID is blank, cannot get reactions")
            return Result.failure(Exception("Cannot get reactions: Post ID cannot be blank"))
        }

        return try {
            // Find connections containing this post
            val connectionsContainingPost = findConnectionsContainingPost(postId)

            // Collect all reactions from all connections that contain this post
            val allReactions = mutableListOf<Reaction>()

            // Reactions are collected from every connection that lists the post, filtered by
            // postId, and returned in connection order.
            for (connection in connectionsContainingPost) {
                // Filter reactions for this specific post
                val postReactions = connection.reactions.filter { it.postId == postId }
                allReactions.addAll(postReactions)
            }

            println("FirebaseFirestoreServiceImpl: Found ${allReactions.size} reactions for post ID: $postId")
            Result.success(allReactions)
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error getting reactions: ${e.message}")
            Result.failure(e)
        }
    }

    // Update a reaction
    override suspend fun updateReaction(postId: String, reaction: Reaction): Result<Reaction> {
        println("FirebaseFirestoreServiceImpl: Updating reaction with ID: ${reaction.id} for post ID: $postId")

        if (postId.isBlank() || reaction.id.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Invalid parameters for updating reaction")
            return Result.failure(Exception("Cannot update reaction: Invalid parameters"))
        }

        return try {
            // Find the connection containing this post
            val connectionsContainingPost = findConnectionsContainingPost(postId)

            if (connectionsContainingPost.isEmpty()) {
                println("FirebaseFirestoreServiceImpl: No connections found containing post ID: $postId")
                return Result.failure(Exception("Cannot update reaction: No connections found containing this post"))
            }

            // The update runs on a list built from the connection as it was read. The whole
            // reactions array is written back with that list, not patched entry by entry.
            var updated = false

            // Find the connection containing the reaction and update it
            for (connection in connectionsContainingPost) {
                // Check if this connection contains the reaction
                if (connection.reactions.any { it.id == reaction.id && it.postId == postId }) {
                    // Create a new list with the updated reaction
                    val updatedReactions = connection.reactions.map {
                        // Every entry matching both IDs is replaced with the new reaction as
                        // passed. Example: stored [r(id a), r(id b)] with an update for b becomes
                        // [r(id a), new]. The new reaction's own postId is written unchanged.
                        if (it.id == reaction.id && it.postId == postId) reaction else it
                    }

                    // Update the connection with the new reactions list
                    connectionsCollection.document(connection.id)
                        .update("reactions", updatedReactions)
                        .await()

                    println("FirebaseFirestoreServiceImpl: Reaction updated in connection ID: ${connection.id}")
                    // Only the first connection holding the reaction is updated, and the loop ends
                    // there.
                    updated = true
                    break
                }
            }

            if (updated) {
                Result.success(reaction)
            } else {
                println("FirebaseFirestoreServiceImpl: Reaction not found in any connection")
                Result.failure(Exception("Cannot update reaction: Reaction not found"))
            }
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error updating reaction: ${e.message}")
            Result.failure(e)
        }
    }

    // Delete a reaction
    override suspend fun deleteReaction(postId: String, reactionId: String): Result<Boolean> {
        println("FirebaseFirestoreServiceImpl: Deleting reaction with ID: $reactionId from post ID: $postId")

        if (postId.isBlank() || reactionId.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Invalid parameters for deleting reaction")
            return Result.failure(Exception("Cannot delete reaction: Invalid parameters"))
        }

        return try {
            // Find connections containing this post
            val connectionsContainingPost = findConnectionsContainingPost(postId)

            if (connectionsContainingPost.isEmpty()) {
                println("FirebaseFirestoreServiceImpl: No connections found containing post ID: $postId")
                return Result.failure(Exception("Cannot delete reaction: No connections found containing this post"))
            }

            var deleted = false

            // As in updateReaction, the first connection that holds a matching reaction is
            // rewritten and the rest are left as they are.
            for (connection in connectionsContainingPost) {
                // Find the reaction to delete
                val reactionToDelete = connection.reactions.find { it.id == reactionId && it.postId == postId }

                if (reactionToDelete != null) {
                    // Create a new list without the reaction to delete
                    val updatedReactions = connection.reactions.filter { !(it.id == reactionId && it.postId == postId) }

                    // Update the connection without the reaction
                    connectionsCollection.document(connection.id)
                        .update("reactions", updatedReactions)
                        .await()

                    // The filter removes every entry with both IDs, so duplicate copies go in one
                    // write. The whole array is then replaced with the filtered list read above.
                    println("FirebaseFirestoreServiceImpl: Reaction deleted from connection ID: ${connection.id}")
                    deleted = true
                    break
                }
            }

            if (deleted) {
                Result.success(true)
            } else {
                println("FirebaseFirestoreServiceImpl: Reaction not found in any connection")
                Result.failure(Exception("Cannot delete reaction: Reaction not found"))
            }
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error deleting reaction: ${e.message}")
            Result.failure(e)
        }
    }

    internal suspend fun findConnectionsContainingPost(postId: String): List<org.elleria.peers.models.Connection> {
        // The post document is read only to check that it exists. A missing post gives an empty
        // list before any connection query runs.
        val postDoc = postsCollection.document(postId).get().await()
        if (!postDoc.exists()) return emptyList()
        
        // Signed out, there are no connections to look in.
        val authorId = Firebase.auth.currentUser?.uid ?: return emptyList()

        // Connections are loaded for the signed-in user, so each one has that user as user1.
        // postsUser1 is then the list of posts that user shares, and postsUser2 the list of posts
        // shared with them. A failed load becomes an empty list here rather than an error.
        val allConnections = getUserConnections(authorId).getOrNull() ?: emptyList()

        // The two filters run one after the other, so a connection that holds the post in both
        // lists appears twice. The comment and reaction readers would then count its entries
        // twice.
        val connections = ArrayList<org.elleria.peers.models.Connection>()

        // Find connections where the post is shared by User 1 with User 2
        connections.addAll(allConnections.filter { connection ->
            connection.postsUser1.contains(postId)
        })

        // Find connections where the post is shared by User 2 with User 1
        connections.addAll(allConnections.filter { connection ->
            connection.postsUser2.contains(postId)
        })

        // The returned connections may have their sides swapped relative to what is stored, but
        // their id still names the stored document, and that is all the callers use when writing.
        return connections
    }


    /**
     * Inside the builder, this is the flow's ProducerScope, so the two-argument call is a separate
     * function, not this one-argument override calling itself. The service is passed along so that
     * function can use the internal collections and findConnectionsContainingPost.
     */
    override fun observePostComments(postId: String): Flow<List<Comment>> = callbackFlow {
        // The comments live in the connections holding the post; ObservePostComments.kt watches them.
        this.observePostComments(this@FirebaseFirestoreServiceImpl, postId)
    }

    /**
     * The set of connections is fixed once, when collection starts, so a connection that lists the
     * post later is not watched. Each listener fires once when registered and again on each change
     * to its connection.
     */
    override fun observePostReactions(postId: String): Flow<List<Reaction>> = callbackFlow {
        // Like the comments: each snapshot of a connection holding the post sends the post's
        // reactions gathered from all of them (CollectPostReactions.kt).
        val listenerRegistrations = findConnectionsContainingPost(postId).map { connection ->
            connectionsCollection.document(connection.id).addSnapshotListener { _, error: FirebaseFirestoreException? ->
                if (error != null) {
                    // Closing with the error ends the flow exceptionally for the collector, and
                    // awaitClose then removes every listener, not only the one that failed.
                    close(error)
                    return@addSnapshotListener
                }

                // The Firestore callback cannot suspend, so the gathering runs in a coroutine
                // launched in the flow's scope. That coroutine is cancelled when the flow closes.
                launch { this@callbackFlow.collectPostReactions(this@FirebaseFirestoreServiceImpl, postId) }
            }
        }

        // With no connection holding the post, one empty list is sent.
        if (listenerRegistrations.isEmpty()) collectPostReactions(this@FirebaseFirestoreServiceImpl, postId)

        // awaitClose keeps the flow open until the collector cancels or close is called, then
        // removes each snapshot listener so no callbacks outlive the flow.
        awaitClose { listenerRegistrations.forEach { it.remove() } }
    }

    /**
     * Two listeners, one per side, each answer a change by reading the other side once and sending
     * the combined list. The stored order of sides is kept, with no swapping as in
     * getUserConnections. Both listeners fire on registration, so two lists usually arrive at the
     * start.
     */
    override fun observeUserConnections(userId: String): Flow<List<Connection>> = callbackFlow {

        // This listener covers connections where the user is stored as user1. Its snapshot is
        // paired with a fresh one-off read of the user2 side.
        val listenerRegistration1 = connectionsCollection.whereEqualTo("user1Id", userId).addSnapshotListener { snapshot, error: FirebaseFirestoreException? ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }

            // A null snapshot counts as no connections. Documents that fail to map are dropped.
            val connections = snapshot?.documents?.mapNotNull { doc ->
                doc.toObject(Connection::class.java)
            } ?: emptyList()

            // Each user1Id snapshot reads the user2Id side once and sends the combined list, with
            // user1 matches first, as the user2Id listener below does.
            connectionsCollection.whereEqualTo("user2Id", userId).get()
                .addOnSuccessListener { user2Snapshot ->
                    trySend(connections + user2Snapshot.documents.mapNotNull { doc ->
                        doc.toObject(Connection::class.java)
                    })
                }
                .addOnFailureListener { error ->
                    close(error)
                }
        }

        // This listener mirrors the first one for the user2 side. The list it sends still puts
        // user1 matches first, so both listeners emit the same order.
        val listenerRegistration2 = connectionsCollection.whereEqualTo("user2Id", userId).addSnapshotListener { snapshot, error: FirebaseFirestoreException? ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }

            // Despite the number in its name, this list holds the user2-side matches from this
            // listener's snapshot.
            val connections1 = snapshot?.documents?.mapNotNull { doc ->
                doc.toObject(Connection::class.java)
            } ?: emptyList()


            // Combine the result of both listeners

            connectionsCollection.whereEqualTo("user1Id", userId).get()
                .addOnSuccessListener { user1Snapshot ->
                    val connections2 = user1Snapshot.documents.mapNotNull { doc ->
                        doc.toObject(Connection::class.java)
                    }

                    // Combine user1 query results and user2 listener results to have a full connection list
                    val finalList = connections2 + connections1

                    // Send update
                    trySend(finalList)
                }
                .addOnFailureListener { error ->
                    close(error)
                }
        }

        // Both registrations are removed together when the flow closes, whether the collector
        // cancelled or an error closed it.
        awaitClose {
            listenerRegistration1.remove()
            listenerRegistration2.remove()
        }
    }

    override fun observePostsSharedWithUser(userId: String): Flow<List<Post>> = callbackFlow {

        // Firestore needs a composite index to combine array-contains with orderBy on another
        // field. Without one the listener reports an error and the flow closes. Documents with no
        // createdAt field are left out by the ordering.
        val listener = postsCollection
            .whereArrayContains("sharedWith", userId)
            .orderBy("createdAt", com.google.firebase.firestore.Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error: FirebaseFirestoreException? ->
                if (error != null) {
                    close(error)
                    return@addSnapshotListener
                }

                // Each emission is the full current result, newest first, with every post's id set
                // to its document ID.
                val posts = snapshot?.documents?.mapNotNull { doc ->
                    doc.toObject(Post::class.java)?.copy(id = doc.id)
                } ?: emptyList()


                // The whole list is sent on each change, so the collector gets a fresh snapshot
                // each time rather than individual changes.
                trySend(posts)
            }

        awaitClose { listener.remove() }
    }



    override suspend fun generateAndStoreInviteCode(userId: String, postId: String?): Result<String> {
        println("DEBUG_FIRESTORE_INVITE: Generating invite code for userId: $userId, postId: $postId")
        return try {
            // Can throw after ten codes that are all taken. The catch below turns that into a
            // failure before anything is written.
            val inviteCode = generateUniqueInviteCode()
            // "User" is used when the lookup fails, when the user document is missing, or when the
            // stored name is empty, so a display name is stored in every case.
            val userName = getUserById(userId).getOrNull()?.userName?.ifEmpty { "User" } ?: "User"
            
            // Create invite object with userId, userName, postId and timestamp
            val invite = Invite(userId, userName, postId, System.currentTimeMillis())
            
            // Store in invite_codes collection
            inviteCodesCollection.document(inviteCode).set(invite).await()
            
            // The code itself is the document ID, so getInviteCodeDetails and deleteInviteCode
            // look the invite up directly by code.
            println("DEBUG_FIRESTORE_INVITE: Successfully stored invite code: $inviteCode")
            Result.success(inviteCode)
        } catch (e: Exception) {
            println("DEBUG_FIRESTORE_INVITE: Error generating invite code: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * SecureRandom is wrapped as a Kotlin Random so charPool.random can draw from it. It is
     * initialised at construction, before any method can call generateUniqueInviteCode.
     */
    private val codeRandom: Random = SecureRandom().asKotlinRandom()

    /**
     * Returns only true or false. Every failure is logged and reported as false, with no exception
     * passed on. With no existing connection, a new one is created with the inviter as user1. With
     * one, a post invite adds its post and a friend invite changes nothing.
     */
    override suspend fun processInvite(invite: Invite): Boolean {
       println("DEBUG_FIRESTORE_INVITE: Processing invite - userId: ${invite.userId}, postId: ${invite.postId}")
        // A signed-in user is required because the accepting side of the connection is the current
        // account.
        val currentUserId = Firebase.auth.currentUser?.uid
        if (currentUserId == null) {
            println("DEBUG_FIRESTORE_INVITE: Current user ID is null")
            return false
        }
        println("DEBUG_FIRESTORE_INVITE: Current user ID: $currentUserId")

        // Check if a connection between these users already exists
        val connectionResult = getConnectionByUsers(currentUserId, invite.userId)
        // A failed lookup stops the process, so no connection is created when existence could not
        // be checked.
        if (connectionResult.isFailure) {
            val exception = connectionResult.exceptionOrNull()
            println("DEBUG_FIRESTORE_INVITE: Failed to get connection: ${exception?.message}")
            return false
        }

        val existingConnection = connectionResult.getOrNull()
        // When no connection exists, the current user's profile must be readable and present,
        // since its name is copied onto the new connection.
        if (existingConnection == null) {
            println("DEBUG_FIRESTORE_INVITE: No existing connection found, creating new connection")
            // Create new connection
            val currentUserResult = getUserById(currentUserId)
            if (currentUserResult.isFailure) {
                val exception = currentUserResult.exceptionOrNull()
                println("DEBUG_FIRESTORE_INVITE: Failed to get current user: ${exception?.message}")
                return false
            }

            val currentUser = currentUserResult.getOrNull()
            if (currentUser == null) {
                println("DEBUG_FIRESTORE_INVITE: Current user data is null")
                return false
            }

            // The empty first argument makes createConnection generate the document ID. Both
            // timestamps take the current time, and a post invite seeds the inviter's side with
            // its single post ID.
            val currentUserName = currentUser.userName.ifEmpty { "User" }
            println("DEBUG_FIRESTORE_INVITE: Creating connection between $currentUserName and ${invite.userName}")
            // The inviter becomes user 1 and the current user becomes user 2
            val connection = Connection(
                "",
                invite.userId,
                invite.userName,
                if (invite.postId != null) listOf(invite.postId) else emptyList(),
                currentUserId,
                currentUserName,
                emptyList(),
                Clock.System.now().toEpochMilliseconds(),
                Clock.System.now().toEpochMilliseconds()
            )

            // Nothing is written to the inviter's or the current user's profile; the new
            // connection document is the only change.
            val createConnectionResult = createConnection(connection)
            if (createConnectionResult.isSuccess) {
                println("DEBUG_FIRESTORE_INVITE: Successfully created new connection")
                return true
            }
            val exception = createConnectionResult.exceptionOrNull()
            println("DEBUG_FIRESTORE_INVITE: Failed to create connection: ${exception?.message}")
            return false
        } else {
            // Update existing connection with the new post if provided
            println("DEBUG_FIRESTORE_INVITE: Found existing connection: ${existingConnection.id}")
            // Friend invites don't have a postId
            if (invite.postId == null) {
                // A friend invite for a pair that is already connected counts as success with no
                // write.
                println("DEBUG_FIRESTORE_INVITE: Friend invite - connection already exists, no post to add")
                return true
            }
            // Proceed with adding a post for post invites
            println("DEBUG_FIRESTORE_INVITE: Adding post ${invite.postId} to existing connection")
            // Despite the name, this is true when the inviter is stored as user1, so the post goes
            // into the inviter's list. Example: stored {user1: inviter, user2: me} gives true and
            // the post lands in postsUser1.
            val isCurrentUserUser1 = existingConnection.user1Id == invite.userId
            // postId was checked for null just above, so it can be passed where a non-null ID is
            // needed. arrayUnion makes a repeated invite for the same post harmless.
            val addPostResult = addPostToConnection(existingConnection.id, invite.postId, isCurrentUserUser1)

            if (addPostResult.isSuccess) {
                println("DEBUG_FIRESTORE_INVITE: Successfully added post to existing connection")
                return true
            }
            val exception = addPostResult.exceptionOrNull()
            println("DEBUG_FIRESTORE_INVITE: Failed to add post to connection: ${exception?.message}")
            return false
        }
    }

    /**
     * Unlike getUserById, an unknown code is a failure rather than success(null), and so is stored
     * data that cannot be mapped to an Invite.
     */
    override suspend fun getInviteCodeDetails(inviteCode: String): Result<Invite> {
        return try {
            val docRef = inviteCodesCollection.document(inviteCode)
            val docSnapshot = docRef.get().await()

            if (docSnapshot.exists()) {
                val invite = docSnapshot.toObject(Invite::class.java)
                if (invite != null) {
                    Result.success(invite)
                } else {
                    Result.failure(Exception("Invalid invite code data"))
                }
            } else {
                Result.failure(Exception("Invite code not found"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Deleting a code that does not exist still reports success, because Firestore deletes do not
     * fail on missing documents.
     */
    override suspend fun deleteInviteCode(inviteCode: String): Result<Boolean> {
        return try {
            val docRef = inviteCodesCollection.document(inviteCode)
            docRef.delete().await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Tries up to ten random six-digit codes and returns the first one with no stored document.
     * Each attempt costs one awaited read.
     */
    private suspend fun generateUniqueInviteCode(): String {
        val maxAttempts = 10
        var attempts = 0

        // Example: a draw of '0','4','7','2','1','3' joins to "047213". The leading zero is kept
        // because the code stays a string.
        while (attempts < maxAttempts) {
            // Generate a 6-digit code
            val code = (1..6)
                .map { charPool.random(codeRandom) }
                .joinToString("")

            // Check if this code already exists
            val docSnapshot = inviteCodesCollection.document(code).get().await()

            // A code counts as free only when no invite document exists under it at the time of
            // this read. The invite itself is written later by the caller.
            if (!docSnapshot.exists()) {
                // This code is unique
                return code
            }

            // A taken code is counted and a new one drawn. After the tenth taken code the loop
            // ends and the exception below is thrown to the caller.
            attempts++
        }

        // If we couldn't generate a unique code after maxAttempts, throw an exception
        throw Exception("Failed to generate a unique invite code after $maxAttempts attempts")
    }
}
