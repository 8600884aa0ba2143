package org.elleria.peers.navigation

/**
 * Process-wide mutable image URL and owner name, kept until overwritten.
 */
object ImageOnlyData {
    var imageUrl: String = ""
    var ownerName: String = ""
}
