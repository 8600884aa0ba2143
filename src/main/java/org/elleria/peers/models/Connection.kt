/*
 * Holds a serializable pairing of two users by id and name, each with their own list of post
 * strings, plus comments, reactions and two Long timestamps.
 */
package org.elleria.peers.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class Connection(
    val id: String = "",
    val user1Id: String = "",
    val user1Name: String = "",
    val postsUser1: List<String> = emptyList(),
    val user2Id: String = "",
    val user2Name: String = "",
    val postsUser2: List<String> = emptyList(),
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val comments: List<Comment> = emptyList(),
    val reactions: List<Reaction> = emptyList()
)
