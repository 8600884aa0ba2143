package org.elleria.peers.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.data.local.db.entities.CommentEntity
import org.elleria.peers.data.local.db.entities.ReactionEntity
import org.elleria.peers.data.local.db.entities.UserEntity
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Reaction

class PeersRepositoryImpl(
    private val database: PeersDatabase,
    private val firestoreService: FirebaseFirestoreService,
) : PeersRepository {

    /**
     * Compare les réactions existantes pour un post et applique uniquement les différences :
     * - Ajoute les nouvelles réactions
     * - Met à jour les réactions modifiées
     * - Supprime les réactions qui n'existent plus
     */
    private suspend fun updateReactionsIncrementallyForPost(postId: String, remoteReactions: List<Reaction>) {
        withContext(Dispatchers.IO) {
            val tag = "REACTIONS_UPDATE"

            try {
                logCacheTest(tag, "Starting incremental reactions update for post: $postId with ${remoteReactions.size} remote reactions")

                // 1. Récupérer les réactions en cache pour ce post
                val cachedReactions = database.reactionDao().getReactionsForPostSuspend(postId)

                val cachedReactionsMap = cachedReactions.associateBy { it.id }

                logCacheTest(tag, "Found ${cachedReactions.size} cached reactions for post: $postId")

                // 2. Identifier les réactions à insérer/mettre à jour
                val reactionsToInsert = mutableListOf<ReactionEntity>()
                val reactionIdsToDelete = mutableListOf<String>()

                // Vérifier les réactions distantes
                if (remoteReactions.isNotEmpty()) {
                    remoteReactions.forEach { remoteReaction ->
                        val cached = cachedReactionsMap[remoteReaction.id]

                        // A cached reaction counts as unchanged when its type and author username
                        // match; differences in any other field are not written.
                        when {
                            // Nouvelle réaction -> à insérer
                            cached == null -> {
                                reactionsToInsert.add(ReactionEntity.fromReaction(remoteReaction) )
                                logCacheTest(tag, "NEW REACTION: ${remoteReaction.id} (type: ${remoteReaction.reaction})")
                            }
                            /// Réaction modifiée (type de réaction changé ou auteur changé) -> à mettre à jour
                            cached.reaction != remoteReaction.reaction ||
                                    cached.authorUsername != remoteReaction.authorUsername -> {
                                reactionsToInsert.add(ReactionEntity.fromReaction(remoteReaction) )
                                logCacheTest(tag, "MODIFIED REACTION: ${remoteReaction.id}")
                            }
                            // Réaction inchangée -> ne rien faire
                        }
                    }
                }

                // Identifier les réactions à supprimer
                val validIds = remoteReactions.map { it.id }.toSet()
                // Every cached reaction whose id is absent from the remote list is deleted, so an
                // empty remote list clears all cached reactions for this post.
                cachedReactions.forEach { cached ->
                    if (!validIds.contains(cached.id)) {
                        reactionIdsToDelete.add(cached.id)
                        logCacheTest(tag, "DELETED REACTION: ${cached.id} (type: ${cached.reaction})")
                    }
                }

                logCacheTest(tag, "Will insert: ${reactionsToInsert.size}, delete: ${reactionIdsToDelete.size}")

                // 3. Exécuter les transactions en une seule opération pour les réactions
                database.runInTransaction {
                    // Each write is skipped when its list is empty, so an unchanged post issues no
                    // insert or delete call.
                    if (reactionsToInsert.isNotEmpty()) {
                        database.reactionDao().insertReactions(reactionsToInsert)
                    }
                    if (reactionIdsToDelete.isNotEmpty()) {
                        database.reactionDao().deleteReactionsByIds(reactionIdsToDelete)
                    }
                }
                // Both lists empty means the transaction ran with no writes, so nothing changed in
                // the database.
                if (reactionsToInsert.isEmpty() && reactionIdsToDelete.isEmpty()) {
                    logCacheTest(tag, "🚫 NO CHANGES - Database not updated")
                } else {
                    // La transaction s'est exécutée, votre Flow émettra automatiquement
                    logCacheTest(tag, "✅ Database transaction completed - Flow should emit updated data")
                }

            } catch (e: Exception) {
                // Errors are only logged, never rethrown, so the caller cannot tell a failed sync
                // from a successful one.
                logCacheTest(tag, "❌ Error: ${e.message}")
            }
        }
    }

    override suspend fun ensureUsersAreCached(userIds: List<String>): Result<Unit> {
        val tag = "USER_CACHE"
        logCacheTest(tag, "Ensuring ${userIds.size} users are cached")

        return try {
            val existingUsers = database.userDao().getUsersByIdsSuspend(userIds)
            val cachedUserIds = existingUsers.map { it.uid }.toSet()

            // Ids are not deduplicated, so a repeated missing id is fetched and inserted once per
            // occurrence.
            val missingUserIds = userIds.filter { it !in cachedUserIds }
            logCacheTest(tag, "Found ${missingUserIds.size} missing users to fetch")

            // Users are fetched one at a time, and a failure for one user is logged without
            // stopping the rest.
            for (userId in missingUserIds) {
                try {
                    val result = firestoreService.getUserById(userId)
                    result.getOrNull()?.let { user ->
                        val userEntity = UserEntity.fromFirestoreUser(user)
                        database.userDao().insertUser(userEntity)
                        logCacheTest(tag, "Cached user: ${user.userName} (${user.uid})")
                    }
                    result.exceptionOrNull()?.let { error ->
                        logCacheTest(tag, "Failed to fetch user $userId: ${error.message}")
                    }
                } catch (e: Exception) {
                    logCacheTest(tag, "Exception fetching user $userId: ${e.message}")
                }
            }

            // Success only means the cache lookup ran; individual users may still have failed to
            // load.
            Result.success(Unit)
        } catch (e: Exception) {
            logCacheTest(tag, "Error ensuring users are cached: ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun addCommentToPostWithCache(postId: String, comment: Comment): Result<Comment> {
        val tag = "ADD_COMMENT"
        logCacheTest(tag, "Adding comment to post: $postId by user: ${comment.authorId}")

        // The outcome of caching the author is not checked; the comment is sent whether or not the
        // author was cached.
        return try {
            // S'assurer que l'auteur est en cache
            ensureUsersAreCached(listOf(comment.authorId))

            // Ajouter le commentaire à Firestore
            val result = firestoreService.addComment(postId, comment)
            // The cache stores the comment returned by Firestore rather than the input, and only
            // when the remote write succeeded.
            if (result.isSuccess) {
                val newComment = result.getOrThrow()

                // Mettre à jour le cache local immédiatement
                database.commentDao().insertComment(CommentEntity.fromComment(newComment))
                logCacheTest(tag, "Comment added to cache: ${newComment.id}")
            }

            result.exceptionOrNull()?.let { error ->
                logCacheTest(tag, "Failed to add comment: ${error.message}")
            }

            // If the local insert throws after Firestore succeeded, the catch below returns a
            // failure even though the comment exists remotely.
            result
        } catch (e: Exception) {
            logCacheTest(tag, "Exception adding comment: ${e.message}")
            Result.failure(e)
        }
    }
}
