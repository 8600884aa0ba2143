package org.elleria.peers.ui.chat

import org.elleria.peers.models.Comment
import org.elleria.peers.models.Post
import org.elleria.peers.models.Reaction

// Data class for representing a post with its related interactions
data class PostWithInteractions(
    val post: Post,
    val comments: List<Comment> = emptyList(),
    val reactions: List<Reaction> = emptyList()
)
