/*
 * Holds one user's profile, timestamps, device tokens and widget flag as an immutable,
 * serializable value.
 */
package org.elleria.peers.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates absent fields and Kotlin also generates a
 * no-argument constructor.
 */
@Serializable
data class FirestoreUser(
    val uid: String = "",
    val userName: String = "",
    val email: String = "",
    val profilePicUrl: String = "",
    val createdAt: Long = 0L,
    val lastActive: Long = 0L,
    val deviceTokens: List<String> = emptyList(),
    val widgetEnabled: Boolean = false
)
