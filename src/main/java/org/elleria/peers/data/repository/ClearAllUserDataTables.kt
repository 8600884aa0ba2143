package org.elleria.peers.data.repository

/**
 * Clears the local Room database by deleting the rows of each table in turn, so it can run inside
 * a transaction.
 */
internal suspend fun PeersRepositoryImpl.clearAllUserDataTables() {
    database.userDao().deleteAllUsers()
    database.postDao().deleteAllPosts()
    database.connectionDao().deleteAllConnections()
    database.commentDao().deleteAllComments()
    database.reactionDao().deleteAllReactions()
    database.usernameDao().deleteAllUsernames()
    println("DEBUG_SIGNOUT: Room database cleared")
}
