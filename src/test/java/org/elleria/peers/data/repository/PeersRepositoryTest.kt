/*
 * Exercises PeersRepository from the same Koin graph the app builds, checking that its flows fill
 * from Firestore into the Room cache. Each test makes fresh accounts, writes posts and connections
 * directly through FirebaseFirestoreService, then waits on repository flows with await or until.
 * Both give up after 20 seconds. Direct DAO and Firestore reads then confirm what each side holds.
 * GlobalContext must already be started when the class is constructed, and stop signs out and
 * stops Koin after each test.
 */
package org.elleria.peers.data.repository

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Connection
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.models.Post
import org.elleria.peers.models.Reaction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

// The repository as PeersApp's Koin builds it, on Room and the Firestore stand-in.
@RunWith(RobolectricTestRunner::class)
class PeersRepositoryTest {
    /**
     * These fields are read once, at construction, from whichever Koin is running when the runner
     * creates the test instance.
     */
    private val koin = GlobalContext.get()
    private val repository: PeersRepository = koin.get()
    private val firestore: FirebaseFirestoreService = koin.get()
    private val db: PeersDatabase = koin.get()

    @After
    fun stop() = runBlocking {
        Firebase.auth.signOut()
        stopKoin()
    }

    /**
     * first(done) returns the first emitted value that satisfies done; withTimeout throws after 20
     * seconds, failing the test, and runBlocking blocks the test thread meanwhile.
     */
    private fun <T> Flow<T>.await(done: (T) -> Boolean): T = runBlocking { withTimeout(20_000) { first(done) } }

    /**
     * Polls every 20 ms until done returns true, within the same 20-second limit.
     */
    private fun until(done: suspend () -> Boolean) = runBlocking { withTimeout(20_000) { while (!done()) delay(20) } }

    /** Signs a new account up (and in) and stores its user document. */
    private fun newUser(name: String): String = runBlocking {
        // Creating an account signs it in, so the account made last is the current user; the tests
        // create ann last for that reason.
        val uid = Firebase.auth.createUserWithEmailAndPassword("${UUID.randomUUID()}@peers.test", "secret1").user!!.uid
        firestore.createUser(FirestoreUser(uid = uid, userName = name)).getOrThrow()
        uid
    }

    private fun post(owner: String, createdAt: Long) = runBlocking {
        // Using createdAt in storageUrl gives each post a distinct URL. The post id comes back
        // from Firestore, and both timestamps equal createdAt.
        firestore.createPost(Post(ownerId = owner, ownerUsername = "u", storageUrl = "$createdAt.jpg", createdAt = createdAt, updatedAt = createdAt)).getOrThrow().id
    }

    private fun connect(a: String, b: String, postsA: List<String> = emptyList(), postsB: List<String> = emptyList()) = runBlocking {
        // a is always user1 and b user2, so postsA lands in postsUser1; both timestamps are fixed
        // at 1.
        firestore.createConnection(Connection(user1Id = a, user1Name = "a", postsUser1 = postsA, user2Id = b, user2Name = "b", postsUser2 = postsB, createdAt = 1, updatedAt = 1)).getOrThrow().id
    }

    @Test
    fun homeFeedShowsOwnPostsAndPostsSharedByConnections() {
        val bob = newUser("bob")
        val ann = newUser("ann")
        val own = post(ann, 10)
        val shared = post(bob, 20)
        connect(ann, bob, postsB = listOf(shared))

        // Only ann's own post appears here; Bob's shared post comes through the separate
        // shared-posts flow checked below.
        assertEquals(listOf(own), repository.getUserPosts(ann).await { it.isNotEmpty() }.map { it.id })
        // The refresh succeeded, so the flag it raised comes down again.
        repository.isRefreshingPosts.await { !it }
        assertEquals(listOf(shared), repository.getPostsSharedWithUserFromConnections(ann).await { it.isNotEmpty() }.map { it.id })
        assertNotNull(runBlocking { db.postDao().getPostByIdSuspend(shared) })
    }

    @Test
    fun historyShowsConnectionsFriendsAndLastActivity() {
        val bob = newUser("bob:1")
        val ann = newUser("ann-1")
        val bobPost = post(bob, 500)
        val connectionId = connect(ann, bob, postsB = listOf(bobPost))

        // single() also asserts that ann has exactly one connection.
        val connection = repository.runSuspend { getUserConnectionsWithCaching(ann) }.await { it.isNotEmpty() }.single()
        assertEquals(listOf(bobPost), connection.postsUser2)

        val friends = repository.runSuspend { getUserFriends(ann) }
        // The friends flow is awaited only after Bob's user record is in the cache.
        until { repository.getCachedUser(bob) != null }
        assertEquals(listOf("bob:1"), friends.await { it.isNotEmpty() }.map { it.userName })

        // Bob's post isn't cached yet: the last activity's own refresh caches it.
        val lastActivity = repository.runSuspend { getConnectionLastActivity(connectionId) }
        // With only Bob's post, the last activity equals its createdAt of 500.
        assertEquals(500L, lastActivity.await { it > 0 })
        runBlocking { repository.addReactionToPostWithCache(bobPost, Reaction(postId = bobPost, uid = ann, reaction = 1, createdAt = 900)).getOrThrow() }
        // A reaction created at 900 moves the last activity from 500 to 900, the later of the two
        // times.
        assertEquals(900L, lastActivity.await { it > 500 })
    }

    @Test
    fun conversationWithOneConnectionKeepsTheOthers() {
        val cid = newUser("cid")
        val bob = newUser("bob")
        val ann = newUser("ann")
        val annPost = post(ann, 10)
        val bobPost = post(bob, 20)
        val withBob = connect(ann, bob, listOf(annPost), listOf(bobPost))
        // A second connection, with Cid and no posts, shows that loading one conversation leaves
        // the other cached.
        connect(ann, cid)
        repository.runSuspend { getUserConnectionsWithCaching(ann) }.await { it.size == 2 }

        assertEquals(bob, repository.runSuspend { getConnectionById(withBob) }.await { it != null }!!.user2Id)
        val conversation = repository.runSuspend { getConversationDetails(withBob) }.await { it.size == 2 }
        // Bob's post, created at 20, comes before Ann's at 10, so the conversation lists newest
        // first.
        assertEquals(listOf(bobPost, annPost), conversation.map { it.post.id })
        // Both connections are still in Room after the conversation with Bob is loaded.
        assertEquals(2, runBlocking { db.connectionDao().getUserConnectionsSuspend(ann) }.size)
    }

    @Test
    fun postScreenAddsCommentsAndAddsTogglesAndRemovesReactions() {
        val bob = newUser("bob")
        val ann = newUser("ann")
        val annPost = post(ann, 10)
        connect(ann, bob, postsA = listOf(annPost))
        val details = repository.runSuspend { getPostWithDetails(annPost) }
        assertEquals(annPost, details.await { it != null }!!.post.id)

        runBlocking { repository.addCommentToPostWithCache(annPost, Comment(postId = annPost, authorId = ann, authorUsername = "ann", text = "hi", createdAt = 5)).getOrThrow() }
        val withComment = details.await { it!!.comments.isNotEmpty() }!!
        assertEquals("hi", withComment.comments.single().text)
        assertEquals("ann", withComment.commentUsernames[ann])

        assertNotNull(runBlocking { repository.addOrUpdateReactionToPost(annPost, ann, 1) })
        assertEquals(listOf(1), details.await { it!!.reactions.isNotEmpty() }!!.reactions.map { it.reaction })
        // The same type again takes it back.
        assertNull(runBlocking { repository.addOrUpdateReactionToPost(annPost, ann, 1) })
        details.await { it!!.reactions.isEmpty() }

        assertNotNull(runBlocking { repository.addOrUpdateReactionToPost(annPost, ann, 2) })
        // removeReactionFromPost returns a Result; getOrThrow surfaces a failure, and true means a
        // reaction was removed.
        assertTrue(runBlocking { repository.removeReactionFromPost(annPost, ann, 2) }.getOrThrow())
        details.await { it!!.reactions.isEmpty() }
        // Checks Firestore directly as well, so the removal is not only in the local cache.
        assertEquals(emptyList<Reaction>(), runBlocking { firestore.getPostReactions(annPost) }.getOrThrow())
    }

    @Test
    fun postScreenShowsThePostAsRefreshed() = runBlocking {
        val ann = newUser("ann")
        val annPost = post(ann, 10)
        // produceIn turns the flow into a channel owned by this runBlocking scope; it must be
        // cancelled at the end or runBlocking never returns.
        val details = repository.getPostWithDetails(annPost).produceIn(this)
        // Drains emissions, including null ones, until the post itself has been read.
        withTimeout(20_000) { while (details.receive()?.post?.id != annPost) Unit }
        firestore.updatePost(firestore.getPostById(annPost).getOrThrow()!!.copy(storageUrl = "new.jpg")).getOrThrow()
        // The screen's own refresh may still write the post as it was read before: refreshed until the new one shows.
        withTimeout(20_000) {
            // The inner timeout returns null if the new URL has not arrived within a second, which
            // repeats the refresh; the outer 20 seconds bounds all attempts.
            while (withTimeoutOrNull(1_000) {
                assertTrue(repository.refreshPostById(annPost))
                while (details.receive()?.post?.storageUrl != "new.jpg") Unit
            } == null) Unit
        }
        // Cancels the channel's producer so runBlocking can complete.
        details.cancel()
    }

    @Test
    fun userByIdIsCachedAndRefreshed() {
        val bob = newUser("bob")
        assertEquals("bob", repository.runSuspend { getUserById(bob) }.await { it != null }!!.userName)
        assertEquals("bob", runBlocking { repository.getCachedUser(bob) }?.userName)

        runBlocking { firestore.updateUser(FirestoreUser(uid = bob, userName = "bobby")).getOrThrow() }
        // true means the refresh succeeded, after which the cache holds the renamed user.
        assertTrue(runBlocking { repository.refreshUserById(bob) })
        assertEquals("bobby", runBlocking { repository.getCachedUser(bob) }?.userName)
        // The refreshing flag raised by refreshUserById must come back down.
        repository.isRefreshingUser.await { !it }
    }

    @Test
    fun signOutEmptiesEveryTable() {
        val bob = newUser("bob")
        val ann = newUser("ann")
        val annPost = post(ann, 10)
        val connectionId = connect(ann, bob, postsA = listOf(annPost))
        runBlocking {
            // A random suffix keeps the username unique across runs; the call fills the username
            // table counted below.
            assertTrue(repository.createUsername("ann${UUID.randomUUID()}", ann))
            assertTrue(repository.refreshUserById(ann))
            assertTrue(repository.refreshPostById(annPost))
            repository.addCommentToPostWithCache(annPost, Comment(postId = annPost, authorId = ann, text = "hi")).getOrThrow()
            repository.addReactionToPostWithCache(annPost, Reaction(postId = annPost, uid = ann, reaction = 1)).getOrThrow()
        }
        // Loading the connection through the repository puts it in the connection table.
        repository.runSuspend { getConnectionById(connectionId) }.await { it != null }
        fun counts() = runBlocking {
            // Counts the six tables: users, posts, connections, comments, reactions and usernames.
            listOf(db.userDao().getUserCount(), db.postDao().getPostCount(), db.connectionDao().getConnectionCount(),
                db.commentDao().getCommentCount(), db.reactionDao().getReactionCount(), db.usernameDao().getUsernameCount())
        }
        assertTrue(counts().all { it > 0 })

        runBlocking { repository.clearAllUserData() }
        // After clearAllUserData, all six counts are zero.
        assertEquals(listOf(0, 0, 0, 0, 0, 0), counts())
    }

    /**
     * Runs one suspend repository call on the test thread and returns its result, which is usually
     * a flow that await then reads.
     */
    private fun <T> PeersRepository.runSuspend(call: suspend PeersRepository.() -> T): T = runBlocking { call() }
}
