/*
 * Unannotated user model holding PostWidget challenges; its defaults allow building an empty
 * instance.
 */
package org.elleria.peers.widgets

data class UserDataModel(
    val userId: String = "",
    val userName: String = "",
    val challenges: List<PostWidget> = emptyList()
)
