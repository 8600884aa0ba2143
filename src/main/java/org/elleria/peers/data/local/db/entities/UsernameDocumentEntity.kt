/*
 * Keeps a username-to-user mapping and its creation time as a local-database row, converting to
 * and from UsernameDocument by copying the three fields unchanged.
 */
package org.elleria.peers.data.local.db.entities

import org.elleria.peers.models.UsernameDocument

data class UsernameDocumentEntity(
    val username: String,
    val userId: String,
    val createdAt: Long
) {
    fun toUsernameDocument(): UsernameDocument {
        return UsernameDocument(
            username = username,
            userId = userId,
            createdAt = createdAt
        )
    }
    
    companion object {
        /**
         * The username and userId are copied verbatim, so differences in case or whitespace
         * survive the round trip.
         */
        fun fromUsernameDocument(document: UsernameDocument): UsernameDocumentEntity {
            return UsernameDocumentEntity(
                username = document.username,
                userId = document.userId,
                createdAt = document.createdAt
            )
        }
    }
}
