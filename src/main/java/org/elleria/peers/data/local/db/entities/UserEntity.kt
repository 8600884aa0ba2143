/*
 * Stores a FirestoreUser as a local-database row, with toFirestoreUser and fromFirestoreUser
 * copying all eight fields by name in opposite directions. A user converted to an entity and back
 * keeps the same values, including the device token list and widget flag.
 */
package org.elleria.peers.data.local.db.entities

import org.elleria.peers.models.FirestoreUser

data class UserEntity(
    val uid: String,
    val userName: String,
    val email: String,
    val profilePicUrl: String,
    val createdAt: Long,
    val lastActive: Long,
    val deviceTokens: List<String>,
    val widgetEnabled: Boolean
) {
    fun toFirestoreUser(): FirestoreUser {
        return FirestoreUser(
            uid = uid,
            userName = userName,
            email = email,
            profilePicUrl = profilePicUrl,
            createdAt = createdAt,
            lastActive = lastActive,
            deviceTokens = deviceTokens,
            widgetEnabled = widgetEnabled
        )
    }
    
    companion object {
        /**
         * deviceTokens is stored as the same list reference the user holds, so the entity shares
         * that list rather than owning a separate one.
         */
        fun fromFirestoreUser(user: FirestoreUser): UserEntity {
            return UserEntity(
                uid = user.uid,
                userName = user.userName,
                email = user.email,
                profilePicUrl = user.profilePicUrl,
                createdAt = user.createdAt,
                lastActive = user.lastActive,
                deviceTokens = user.deviceTokens,
                widgetEnabled = user.widgetEnabled
            )
        }
    }
}
