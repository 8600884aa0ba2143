/*
 * Orders post details newest first: swapping the arguments to compareValues sorts createdAt 200
 * before 100.
 */
package org.elleria.peers.data.repository

import kotlin.comparisons.compareValues
import org.elleria.peers.models.PostDetailData

internal class PostDetailByCreatedAtDescending : Comparator<PostDetailData> {
    override fun compare(a: PostDetailData, b: PostDetailData): Int {
        return compareValues(b.post.createdAt, a.post.createdAt) // Descending order
    }
}
