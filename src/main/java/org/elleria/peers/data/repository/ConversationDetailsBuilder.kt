/*
 * For each connection post, loads its comments and reactions from the local database and keeps
 * only those by users in conversationUserIds. It then looks up the comment authors and appends a
 * PostDetailData to the caller-owned list, in connection-post order. If one post fails, the error
 * is logged and that post is skipped, so the list can end up shorter than the posts given.
 */
package org.elleria.peers.data.repository

import org.elleria.peers.data.local.db.entities.PostEntity
import org.elleria.peers.models.PostDetailData

internal class ConversationDetailsBuilder(
    private val connectionPosts: List<PostEntity>,
    private val repository: PeersRepositoryImpl,
    private val postDetailsList: MutableList<PostDetailData>,
    private val conversationUserIds: Set<String>,
) {
    suspend fun run() {
        for (postEntity in connectionPosts) {
            try {
                // The DAO returns every comment on the post; the authorId filter then drops those
                // by users outside the conversation.
                val comments = repository.database.commentDao().getCommentsForPostSuspend(postEntity.id)
                    .map { it.toComment() }
                    .filter { conversationUserIds.contains(it.authorId) }

                val reactions = repository.database.reactionDao().getReactionsForPostSuspend(postEntity.id)
                    .map { it.toReaction() }
                    .filter { conversationUserIds.contains(it.uid) }

                val commentAuthorIds = comments.map { it.authorId }.distinct()
                // Skips the user lookup when no comment survives the filter.
                val usersMap = if (commentAuthorIds.isNotEmpty()) {
                    repository.getUsersByIdsSuspend(commentAuthorIds)
                } else emptyMap()

                val userNamesMap: MutableMap<String, String> = mutableMapOf()
                // A blank user name maps to "User", so "" becomes "User".
                usersMap.forEach { (userId, user) ->
                    userNamesMap[userId] = user.userName.ifEmpty { "User" }
                }

                val postDetailData = PostDetailData(
                    post = postEntity.toPost(),
                    comments = comments,
                    reactions = reactions,
                    commentAuthors = usersMap,
                    commentUsernames = userNamesMap,
                )

                // Runs only after every lookup has succeeded, so an exception leaves no partial
                // entry.
                postDetailsList.add(postDetailData)

                repository.logCacheTest(
                    "CONVERSATION",
                    "Post ${postEntity.id}: ${comments.size} comments, ${reactions.size} reactions",
                )
            } catch (e: Exception) {
                repository.logCacheTest("CONVERSATION", "Error processing post ${postEntity.id}: ${e.message}")
            }
        }
    }
}
