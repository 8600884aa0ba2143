/*
 * Defines the widget's three states (loading, success, error) and converts user and challenge
 * models to and from their serializable forms, field by field. The converter writes Success users
 * through toSerializable and reads them back through toModel, so a field added to a model must be
 * added to both directions to survive storage.
 */
package org.elleria.peers.widgets

// Define widget states
sealed class ChallengeWidgetState {
    data object Loading : ChallengeWidgetState()
    /**
     * The defaults point at the first user and that user's first challenge, with no image shown
     * and no image URL.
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

// Extension functions for conversions
fun UserDataModel.toSerializable(): SerializableUserData {
    return SerializableUserData(
        userId = userId,
        userName = userName,
        challenges = challenges.map { it.toSerializable() }
    )
}

fun PostWidget.toSerializable(): SerializableChallenge {
    return SerializableChallenge(
        id = id,
        name = name,
        challenge = challenge,
        challengePicUrl = challengePicUrl,
        isLatest = isLatest
    )
}

fun SerializableUserData.toModel(): UserDataModel {
    return UserDataModel(
        userId = userId,
        userName = userName,
        challenges = challenges.map { it.toModel() }
    )
}

fun SerializableChallenge.toModel(): PostWidget {
    return PostWidget(
        id = id,
        name = name,
        challenge = challenge,
        challengePicUrl = challengePicUrl,
        isLatest = isLatest
    )
}
