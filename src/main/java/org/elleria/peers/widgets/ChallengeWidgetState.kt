package org.elleria.peers.widgets

// Define widget states
sealed class ChallengeWidgetState {
    data object Loading : ChallengeWidgetState()
    /**
     * Both indexes default to 0 and are never checked against the size of users.
     */
    data class Success(
        val users: List<UserDataModel>,
        val currentUserIndex: Int = 0,
        val currentChallengeIndex: Int = 0,
        val showImage: Boolean = false,
        val currentImageUrl: String? = null
    ) : ChallengeWidgetState()
    data class Error(val message: String) : ChallengeWidgetState()
}
