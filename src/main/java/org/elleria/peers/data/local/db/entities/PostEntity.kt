/*
 * Mirrors the Post model field for field as a local-database row, converting in both directions so
 * that fromPost followed by toPost yields a Post with the same values. Neither direction
 * validates, reorders or transforms any field.
 */
package org.elleria.peers.data.local.db.entities

import org.elleria.peers.models.Post

/**
 * The caption default applies only where a PostEntity is built directly, because fromPost always
 * passes the post's caption.
 */
data class PostEntity(
    val id: String,
    val ownerId: String,
    val ownerUsername: String,
    val sharedWith: List<String>,
    val createdAt: Long,
    val updatedAt: Long,
    val storageUrl: String,
    val caption: String = ""
) {
    fun toPost(): Post {
        return Post(
            id = id,
            ownerId = ownerId,
            ownerUsername = ownerUsername,
            sharedWith = sharedWith,
            createdAt = createdAt,
            updatedAt = updatedAt,
            storageUrl = storageUrl,
            caption = caption
        )
    }
    
    companion object {
        fun fromPost(post: Post): PostEntity {
            return PostEntity(
                id = post.id,
                ownerId = post.ownerId,
                ownerUsername = post.ownerUsername,
                sharedWith = post.sharedWith,
                createdAt = post.createdAt,
                updatedAt = post.updatedAt,
                storageUrl = post.storageUrl,
                caption = post.caption
            )
        }
    }
}
