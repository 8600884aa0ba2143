/*
 * Username record; every field has a default, so Kotlin generates a no-argument constructor.
 */
package org.elleria.peers.models

data class UsernameDocument(
    val username: String = "",
    val userId: String = "",
    val createdAt: Long = 0L
)
