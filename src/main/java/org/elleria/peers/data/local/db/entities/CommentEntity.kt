/*
 * Room row for the comments table. toComment and fromComment copy the six fields one to one
 * between this row and the Comment model, so a field added to either side must also be added to
 * both mappings and to the DAO's insert and read code.
 */
package org.elleria.peers.data.local.db.entities

import org.elleria.peers.models.Comment

/**
 * Local copy of a Comment, mapped field for field.
 */
data class CommentEntity(
    val id: String,
    val postId: String,
    val authorId: String,
    val authorUsername: String,
    val text: String,
    val createdAt: Long
) {
    fun toComment(): Comment {
        return Comment(
            id = id,
            postId = postId,
            authorId = authorId,
            authorUsername = authorUsername,
            text = text,
            createdAt = createdAt
        )
    }

    companion object {
        fun fromComment(comment: Comment): CommentEntity {
            return CommentEntity(
                id = comment.id,
                postId = comment.postId,
                authorId = comment.authorId,
                authorUsername = comment.authorUsername,
                text = comment.text,
                createdAt = comment.createdAt
            )
        }
    }
}
