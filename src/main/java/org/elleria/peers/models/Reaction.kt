/*
 * One user's reaction to a post; every field has a default, so serialization accepts missing keys.
 */
package org.elleria.peers.models

import kotlinx.serialization.Serializable

@Serializable
data class Reaction(
    val id: String = "",
    val postId: String = "",
    val uid: String = "",
    val authorUsername: String = "",
    val reaction: Int = 0,
    val createdAt: Long = 0L,
)
