/*
 * Serializable user record that nests its challenges as SerializableChallenge entries.
 */
package org.elleria.peers.widgets

import kotlinx.serialization.Serializable

@Serializable
data class SerializableUserData(
    val userId: String,
    val userName: String,
    val challenges: List<SerializableChallenge>
)
