/*
 * Serializable snapshot of a widget's display state: a state tag, a list of users with indices for
 * the current user and challenge, plus an optional image URL and error message.
 */
package org.elleria.peers.widgets

import kotlinx.serialization.Serializable

@Serializable
data class PostWidgetStateData(
    val stateType: String,
    val users: List<SerializableUserData> = emptyList(),
    val currentUserIndex: Int = 0,
    val currentChallengeIndex: Int = 0,
    val showImage: Boolean = false,
    val currentImageUrl: String? = null,
    val errorMessage: String? = null
)
