package org.elleria.peers.firebase

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import org.elleria.peers.models.Connection
import org.elleria.peers.models.UsernameDocument

class FirebaseFirestoreServiceImpl(
    private val env: Dotenv
) : FirebaseFirestoreService {

    private val firestore = FirebaseFirestore.getInstance()

    private val usernamesCollection = firestore.collection("usernames")
    private val connectionsCollection = firestore.collection("connections")

    override suspend fun getUsernameDocument(username: String): UsernameDocument? {
        try {
            // Search for any document where the "username" field matches
            val query = usernamesCollection
                .whereEqualTo("username", username.lowercase())
                .get()
                .await()

            // Lookup is by the "username" field, not the document ID. It matches only documents
            // whose stored field is already lower case. If several match, the first one returned
            // is used.
            return if (!query.isEmpty) {
                query.documents[0].toObject(UsernameDocument::class.java)
            } else {
                null
            }

        } catch (e: Exception) {
            // Any failure is reported as null, so callers cannot tell a query error from an absent
            // username.
            println("Error getting username document: ${e.message}")
            return null
        }
    }

    override suspend fun createUsernameDocument(usernameDocument: UsernameDocument): Result<UsernameDocument> {
        try {
            // First check if username already exists
            val existing = getUsernameDocument(usernameDocument.username)
            // A failed lookup also yields null here, so the write goes ahead. The check and the
            // write are separate calls, not one atomic step.
            if (existing != null) {
                return Result.failure(Exception("Username already exists"))
            }

            // Save to Firestore using the lowercased username as document ID
            usernamesCollection
                .document(usernameDocument.username.lowercase())
                .set(usernameDocument)
                .await()

            println("Successfully created username document: ${usernameDocument.username}")
            return Result.success(usernameDocument)

        } catch (e: Exception) {
            println("Error creating username document: ${e.message}")
            return Result.failure(e)
        }
    }

    override suspend fun deleteUsernameDocument(username: String): Result<Boolean> {
        return try {
            // Firestore treats deleting a missing document as success, so this returns true
            // whether or not the username existed.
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
            // document() only generates a random ID locally; nothing is written until set().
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

            Result.success(connectionToCreate)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun getConnectionById(connectionId: String): Result<Connection?> {
        return try {
            val document = connectionsCollection
                .document(connectionId)
                .get()
                .await()

            // A missing document gives success(null), which is distinct from a failure.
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

    override suspend fun getConnectionByUsers(user1Id: String, user2Id: String): Result<Connection?> {
        return try {
            // First try user1Id -> user2Id
            val query1 = connectionsCollection
                .whereEqualTo("user1Id", user1Id)
                .whereEqualTo("user2Id", user2Id)
                .get()
                .await()

            // A pair may be stored in either order, so both orientations are queried. The first
            // match in this order wins.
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

}
