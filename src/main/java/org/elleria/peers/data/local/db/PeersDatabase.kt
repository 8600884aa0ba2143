/*
 * Defines the app's single Room database, which lists its six entity tables and exposes one DAO
 * per table. Callers get it through getInstance and group several DAO writes with
 * runInTransaction.
 */
package org.elleria.peers.data.local.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.withTransaction

import org.elleria.peers.data.local.db.dao.CommentDao
import org.elleria.peers.data.local.db.dao.ConnectionDao
import org.elleria.peers.data.local.db.dao.PostDao
import org.elleria.peers.data.local.db.dao.ReactionDao
import org.elleria.peers.data.local.db.dao.UserDao
import org.elleria.peers.data.local.db.dao.UsernameDao
import org.elleria.peers.data.local.db.entities.CommentEntity
import org.elleria.peers.data.local.db.entities.ConnectionEntity
import org.elleria.peers.data.local.db.entities.PostEntity
import org.elleria.peers.data.local.db.entities.ReactionEntity
import org.elleria.peers.data.local.db.entities.UserEntity
import org.elleria.peers.data.local.db.entities.UsernameDocumentEntity

@Database(
    entities = [
        PostEntity::class,
        CommentEntity::class,
        UserEntity::class,
        UsernameDocumentEntity::class,
        ReactionEntity::class,
        ConnectionEntity::class,
    ],
    version = 1,
    exportSchema = false
)
abstract class PeersDatabase : RoomDatabase() {
    
    abstract fun postDao(): PostDao
    abstract fun commentDao(): CommentDao
    abstract fun userDao(): UserDao
    abstract fun usernameDao(): UsernameDao
    abstract fun reactionDao(): ReactionDao
    abstract fun connectionDao(): ConnectionDao
    
    /**
     * Delegates to Room's withTransaction, so every database call inside block commits together;
     * if block throws, the whole transaction rolls back and the exception propagates.
     */
    suspend fun <R> runInTransaction(block: suspend () -> R): R {
        return withTransaction { block() }
    }
    
    companion object {
        private const val DATABASE_NAME = "peers_database"
        
        @Volatile
        private var INSTANCE: PeersDatabase? = null
        
        fun getInstance(context: Context): PeersDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    PeersDatabase::class.java,
                    DATABASE_NAME
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
