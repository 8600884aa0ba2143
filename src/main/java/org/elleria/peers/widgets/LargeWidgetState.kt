package org.elleria.peers.widgets

/**
 * Sealed class representing the different states the large widget can be in:
 * - Loading: When data is being fetched or widget is initializing
 * - Success: When user data is successfully loaded and ready to display
 * - Error: When an error occurred while loading data
 */
sealed class LargeWidgetState {
    /**
     * Loading state - shown while data is being fetched or widget is initializing
     */
    data object Loading : LargeWidgetState()
    
    /**
     * Success state - shown when user data is successfully loaded
     * @param users List of user data to display
     * @param currentUserIndex Index of the currently displayed user
     * @param currentChallengeIndex Index of the currently displayed challenge for the current user
     * @param showImage Whether to show an image
     * @param currentImageUrl URL of the current image to display
     */
    data class Success(
        val users: List<UserDataModel>,
        val currentUserIndex: Int = 0,
        val currentChallengeIndex: Int = 0,
        val showImage: Boolean = false,
        val currentImageUrl: String? = null
    ) : LargeWidgetState()
    
    /**
     * Error state - shown when an error occurred while loading data
     * @param message Error message to display
     */
    data class Error(
        val message: String
    ) : LargeWidgetState()
}
