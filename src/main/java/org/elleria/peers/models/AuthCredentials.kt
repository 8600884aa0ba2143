/*
 * Serializable email and password pair, both required and non-null.
 */
package org.elleria.peers.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthCredentials(
    val email: String,
    val password: String
)
