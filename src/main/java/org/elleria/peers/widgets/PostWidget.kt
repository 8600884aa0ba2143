/*
 * Holds one post's fields for widget display, each defaulting to empty or false.
 */
package org.elleria.peers.widgets

data class PostWidget(
    val id: String = "",
    val name: String = "",
    val challenge: String = "",
    val challengePicUrl: String = "",
    val isLatest: Boolean = false
)
