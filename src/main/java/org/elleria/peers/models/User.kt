/*
 * Account record for kotlinx.serialization; only uid and nullable email must be supplied.
 */
package org.elleria.peers.models

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val uid: String,
    val email: String?,
    val isEmailVerified: Boolean = false,
    val displayName: String? = null,
    val photoUrl: String? = null,
)
