/*
 * Serializable snapshot of the large widget's display state, whose defaults describe a loading
 * state with no users and no image.
 */
package org.elleria.peers.widgets

import kotlinx.serialization.Serializable

/**
 * With the default empty users list, currentUserIndex 0 names no element until users is filled.
 */
@Serializable
data class LargeWidgetStateData(
    val stateType: String = "loading",
    val users: List<SerializableUserData> = emptyList(),
    val currentUserIndex: Int = 0,
    val currentChallengeIndex: Int = 0,
    val showImage: Boolean = false,
    val currentImageUrl: String? = null,
    val errorMessage: String? = null
)
