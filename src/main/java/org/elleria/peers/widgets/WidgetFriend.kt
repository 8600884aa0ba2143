/*
 * Immutable pair of a user ID and a username; data-class equality and hashing compare both fields.
 */
package org.elleria.peers.widgets

data class WidgetFriend(
    val userId: String,
    val username: String
)
