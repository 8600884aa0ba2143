/*
 * Post record serializable through kotlinx.serialization; every field has a default, so input with
 * missing keys still decodes, using empty or zero values.
 */
package org.elleria.peers.models

import kotlinx.serialization.Serializable

@Serializable
data class Post(
    val id: String = "",
    val ownerId: String = "",
    val ownerUsername: String = "",
    val sharedWith: List<String> = emptyList(),
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val storageUrl: String = "",
    val caption: String = ""
)
