/*
 * Wires local storage and the repository into Koin. Each binding is a singleton created on first
 * request. The database is built from the Android context, so a Koin instance started with
 * androidContext must load this module.
 */
package org.elleria.peers.di

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.data.local.db.dao.CommentDao
import org.elleria.peers.data.local.db.dao.ConnectionDao
import org.elleria.peers.data.local.db.dao.PostDao
import org.elleria.peers.data.local.db.dao.ReactionDao
import org.elleria.peers.data.local.db.dao.UserDao
import org.elleria.peers.data.local.db.dao.UsernameDao
import org.elleria.peers.data.repository.PeersRepository
import org.elleria.peers.data.repository.PeersRepositoryImpl
import org.elleria.peers.firebase.FirebaseFirestoreService

val repositoryModule = module {
    // Database
    single { PeersDatabase.getInstance(androidContext()) }

    // DAOs
    single<UserDao> { get<PeersDatabase>().userDao() }
    // Every DAO is taken from the single database binding, so all DAOs share one database object.
    single<PostDao> { get<PeersDatabase>().postDao() }
    single<ConnectionDao> { get<PeersDatabase>().connectionDao() }
    single<CommentDao> { get<PeersDatabase>().commentDao() }
    single<ReactionDao> { get<PeersDatabase>().reactionDao() }
    single<UsernameDao> { get<PeersDatabase>().usernameDao() }

    // Repository
    single<PeersRepository> {
        // No FirebaseFirestoreService binding is declared here, so another loaded module must
        // supply it, or resolving PeersRepository throws.
        PeersRepositoryImpl(
            database = get<PeersDatabase>(),
            firestoreService = get<FirebaseFirestoreService>()
        )
    }
}
