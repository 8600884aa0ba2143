/*
 * Serializable invite data; every field has a default, so absent keys still decode.
 */
package org.elleria.peers.models

import kotlinx.serialization.Serializable

@Serializable
data class Invite(
    val userId: String = "", val userName: String = "", val postId: String? = null, val timestamp: Long = 0L
)
