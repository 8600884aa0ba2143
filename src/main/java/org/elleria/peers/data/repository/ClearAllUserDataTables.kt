package org.elleria.peers.data.repository

/**
 * Clears the local Room database, then deletes the rows of each table in turn.
 */
internal suspend fun PeersRepositoryImpl.clearAllUserDataTables() {
    // clearAllTables is a blocking Room call; Room throws if it runs on the main thread.
    database.clearAllTables()
    database.userDao().deleteAllUsers()
    database.postDao().deleteAllPosts()
    database.connectionDao().deleteAllConnections()
    database.commentDao().deleteAllComments()
    database.reactionDao().deleteAllReactions()
    database.usernameDao().deleteAllUsernames()
    println("DEBUG_SIGNOUT: Room database cleared")
}
