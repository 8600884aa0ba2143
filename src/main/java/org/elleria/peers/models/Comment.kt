/*
 * Serializable comment record whose fields all have defaults, allowing construction with no
 * arguments.
 */
package org.elleria.peers.models

import kotlinx.serialization.Serializable

@Serializable
data class Comment(
    val id: String = "",
    val postId: String = "",
    val authorId: String = "",
    val authorUsername: String = "",
    val text: String = "",
    val createdAt: Long = 0
)
