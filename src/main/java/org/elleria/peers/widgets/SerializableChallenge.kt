/*
 * Serializable challenge record; when decoded input omits isLatest, kotlinx.serialization fills in
 * false.
 */
package org.elleria.peers.widgets

import kotlinx.serialization.Serializable

@Serializable
data class SerializableChallenge(
    val id: String,
    val name: String,
    val challenge: String,
    val challengePicUrl: String,
    val isLatest: Boolean = false
)
