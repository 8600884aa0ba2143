package org.elleria.peers.data.repository

import org.elleria.peers.models.Post

/**
 * Comparator for descending sort by [Post.createdAt].
 */
internal class PostCreatedAtDescending : Comparator<Post> {
    /**
     * The arguments are swapped so the newest posts sort first. Equal times compare as 0.
     */
    override fun compare(
        a: Post,
        b: Post,
    ): Int = compareValues(b.createdAt, a.createdAt)
}
