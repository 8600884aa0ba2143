/*
 * Holds one photo's record; every field has a default, so decoding succeeds when input omits
 * fields.
 */
package org.elleria.peers.models

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates this class's serializer at compile time.
 */
@Serializable
data class Photo(
    val id: String = "",
    val postId: String = "",
    val storageUrl: String = "",
    val thumbnailUrl: String = "",
    val createdAt: Long = 0,
    val expiresAt: Long? = null,
    val caption: String? = null,
    val mood: Int? = null
)
