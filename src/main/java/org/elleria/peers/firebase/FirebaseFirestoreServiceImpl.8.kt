package org.elleria.peers.firebase

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestoreException
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Connection
import org.elleria.peers.models.Invite
import org.elleria.peers.models.Post

class FirebaseFirestoreServiceImpl : FirebaseFirestoreService {

    private val postsCollection: CollectionReference

    private val connectionsCollection: CollectionReference
    private val inviteCodesCollection: CollectionReference

    /**
     * A connection that lists the post on both sides is added twice, once per filter.
     */
    private suspend fun findConnectionsContainingPost(postId: String): List<org.elleria.peers.models.Connection> {
        // A missing post short-circuits to an empty list before any connection lookup.
        val postDoc = postsCollection.document(postId).get().await()
        if (!postDoc.exists()) return emptyList()
        
        val authorId = Firebase.auth.currentUser?.uid.toString()

        // A failed connection fetch is treated the same as having no connections.
        val allConnections = getUserConnections(authorId).getOrNull() ?: emptyList()

        val connections = ArrayList<org.elleria.peers.models.Connection>()

        // Find connections where the post is shared by User 1 with User 2
        connections.addAll(allConnections.filter { connection ->
            connection.postsUser1.contains(postId)
        })

        // Find connections where the post is shared by User 2 with User 1
        connections.addAll(allConnections.filter { connection ->
            connection.postsUser2.contains(postId)
        })

        return connections
    }


    override fun observePostComments(postId: String): Flow<List<Comment>> = callbackFlow {

        val commentsCollection = postsCollection.document(postId).collection("comments")

        val listenerRegistration = commentsCollection.addSnapshotListener { snapshot, error: FirebaseFirestoreException? ->
            if (error != null) {
                // Closing with the error ends the flow, and the collector receives the exception.
                close(error)
                return@addSnapshotListener
            }

            // An empty list is sent so collectors get a value even when there are no documents.
            if (snapshot == null || snapshot.documents.isEmpty()) {
                trySend(emptyList())
                return@addSnapshotListener
            }

            // A document that fails to map is dropped, so one malformed comment does not hide the
            // rest.
            val comments = snapshot.documents.mapNotNull { doc ->
                try {
                    // The id comes from the document key and overrides any stored field.
                    doc.toObject(Comment::class.java)?.apply {
                        this.id = doc.id

                    }
                } catch (e: Exception) {
                    null
                }
            }

            trySend(comments)
        }

        // This keeps the flow open until the collector cancels, then detaches the listener so it
        // stops firing.
        awaitClose { listenerRegistration.remove() }
    }

    override fun observePostReactions(postId: String): Flow<List<org.elleria.peers.models.Reaction>> = callbackFlow {

        val userReactionsCollection = postsCollection.document(postId).collection("UserReactions")

        val listenerRegistration = userReactionsCollection.addSnapshotListener { snapshot, error: FirebaseFirestoreException? ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }

            if (snapshot == null || snapshot.documents.isEmpty()) {
                trySend(emptyList())
                return@addSnapshotListener
            }

            val reactions = snapshot.documents.mapNotNull { doc ->
                try {
                    // The document key is taken as the reacting user's id, so each user holds at
                    // most one reaction per post.
                    doc.id.let { userId ->
                        val emoji = doc.data?.get("emoji") as? String ?: return@mapNotNull null
                        // Reactions with a missing, non-string or empty emoji are skipped rather
                        // than sent as blanks.
                        if (emoji.isEmpty()) return@mapNotNull null
                        
                        org.elleria.peers.models.Reaction(
                            userId = userId,
                            postId = postId,
                            emoji = emoji
                        )
                    }
                } catch (e: Exception) {
                    null
                }
            }

            trySend(reactions)
        }

        awaitClose { listenerRegistration.remove() }
    }

    override fun observeUserConnections(userId: String): Flow<List<Connection>> = callbackFlow {

        val listenerRegistration1 = connectionsCollection.whereEqualTo("user1Id", userId).addSnapshotListener { snapshot, error: FirebaseFirestoreException? ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }

            val connections = snapshot?.documents?.mapNotNull { doc ->
                doc.toObject(Connection::class.java)
            } ?: emptyList()
        }

        // Each user2Id snapshot triggers a one-off read of the user1Id side, so the combined list
        // is built here, with user1 matches first.
        val listenerRegistration2 = connectionsCollection.whereEqualTo("user2Id", userId).addSnapshotListener { snapshot, error: FirebaseFirestoreException? ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }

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

        awaitClose {
            listenerRegistration1.remove()
            listenerRegistration2.remove()
        }
    }

    override fun observePostsSharedWithUser(userId: String): Flow<List<Post>> = callbackFlow {

        // The results are newest first, and combining an array-contains filter with an ordering
        // may need a composite index in Firestore.
        val listener = postsCollection
            .whereArrayContains("sharedWith", userId)
            .orderBy("createdAt", com.google.firebase.firestore.Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error: FirebaseFirestoreException? ->
                if (error != null) {
                    close(error)
                    return@addSnapshotListener
                }

                val posts = snapshot?.documents?.mapNotNull { doc ->
                    doc.toObject(Post::class.java)
                } ?: emptyList()


                trySend(posts)
            }

        awaitClose { listener.remove() }
    }



    override suspend fun generateAndStoreInviteCode(userId: String, postId: String): Result<String> {
        println("DEBUG_FIRESTORE_INVITE: Generating invite code for userId: $userId, postId: $postId")
        return try {
            val inviteCode = generateUniqueInviteCode()
            // The name falls back to "User" both when the lookup fails and when the stored name is
            // empty.
            val userName = getUserById(userId).getOrNull()?.userName?.ifEmpty { "User" } ?: "User"
            
            // Create invite object with userId, userName, postId and timestamp
            val invite = Invite(userId, userName, postId, System.currentTimeMillis())
            
            // Store in inviteCodes collection
            inviteCodesCollection.document(inviteCode).set(invite).await()
            
            println("DEBUG_FIRESTORE_INVITE: Successfully stored invite code: $inviteCode")
            Result.success(inviteCode)
        } catch (e: Exception) {
            println("DEBUG_FIRESTORE_INVITE: Error generating invite code: ${e.message}")
            Result.failure(e)
        }
    }
}
