/*
 * Process-wide mutable image URL, post id and name, kept until overwritten.
 */
package org.elleria.peers.navigation

object ImageFullScreenData {
    var imageUrl: String = ""
    var postId: String = ""
    var name: String = ""
}
