/*
 * Runs FirebaseFirestoreService from the global Koin context, with accounts made through Firebase
 * auth. signUp creates an auth user with a random email, keeps that email by uid so signIn can
 * switch back later, and stores the matching user document. Whoever signed up or signed in last is
 * the user the service acts for, which the two-user tests depend on. Each test covers one area:
 * users and usernames, connections, uploaded posts and sharing, comments and reactions with their
 * live observers, invite codes, and device tokens with widget status.
 */
package org.elleria.peers.firebase

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Connection
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.models.Post
import org.elleria.peers.models.Reaction
import org.elleria.peers.models.UsernameDocument
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin

@RunWith(AndroidJUnit4::class)
class FirebaseFirestoreServiceTest {
    private val koin = GlobalContext.get()
    private val service = koin.get<FirebaseFirestoreService>()
    /**
     * Maps each signed-up uid to its generated email, because signIn has to supply the address
     * again.
     */
    private val emails = mutableMapOf<String, String>()

    private suspend fun signUp(name: String): FirestoreUser {
        // A fresh UUID per call keeps addresses distinct, so signing up "ann" twice, in this or
        // another test, makes two separate accounts.
        val email = "$name-${UUID.randomUUID()}@example.com"
        val uid = Firebase.auth.createUserWithEmailAndPassword(email, "secret1").user!!.uid
        emails[uid] = email
        // getOrThrow turns a failed createUser into an immediate test failure, and the returned
        // user is what later equality checks compare against.
        return service.createUser(FirestoreUser(uid = uid, userName = name)).getOrThrow()
    }

    /**
     * getValue throws for any user not created through signUp in this test instance.
     */
    private suspend fun signIn(user: FirestoreUser) = Firebase.auth.signInWithEmailAndPassword(emails.getValue(user.uid), "secret1")

    @After
    fun tearDown() = runBlocking {
        Firebase.auth.signOut()
        stopKoin()
    }

    @Test
    fun createdUserAndUsernameReadBack() = runBlocking {
        val ann = signUp("ann")
        // The returned user must carry a positive createdAt and equal what a fresh read gives
        // back.
        assertTrue(ann.createdAt > 0)
        assertEquals(ann, service.getUserById(ann.uid).getOrThrow())
        service.updateUser(ann.copy(userName = "anna")).getOrThrow()
        assertEquals("anna", service.getUserById(ann.uid).getOrThrow()?.userName)
        // An unknown uid is a success holding null, not a failure.
        assertNull(service.getUserById("nobody").getOrThrow())

        val name = "ann_${ann.uid}".lowercase()
        service.createUsernameDocument(UsernameDocument(username = name, userId = ann.uid)).getOrThrow()
        // Looking the name up in upper case still finds it, and a second claim of the same name by
        // another user must fail.
        assertEquals(ann.uid, service.getUsernameDocument(name.uppercase())?.userId)
        assertTrue(service.createUsernameDocument(UsernameDocument(username = name, userId = "other")).isFailure)
        // A name stored with capitals is taken in any case.
        val mixed = "Anna_${ann.uid}"
        service.createUsernameDocument(UsernameDocument(username = mixed, userId = ann.uid)).getOrThrow()
        assertTrue(service.createUsernameDocument(UsernameDocument(username = mixed.lowercase(), userId = "other")).isFailure)
    }

    @Test
    fun connectionsAreReadFromTheSignedInSide() = runBlocking {
        val bob = signUp("bob")
        val ann = signUp("ann")
        val made = service.createConnection(Connection(user1Id = bob.uid, user1Name = "bob", user2Id = ann.uid, user2Name = "ann")).getOrThrow()
        assertEquals(made, service.getConnectionById(made.id).getOrThrow())
        // The lookup passes the two ids in the reverse order from creation and still finds the
        // connection.
        assertEquals(made.id, service.getConnectionByUsers(ann.uid, bob.uid).getOrThrow()?.id)
        service.addPostToConnection(made.id, "p1", isUser1 = true).getOrThrow()

        // Bob is user1 as stored, yet ann's view puts her first, and the post added on bob's side
        // (isUser1 = true) appears as postsUser2.
        val mine = service.getUserConnections(ann.uid).getOrThrow().single()
        assertEquals(listOf(ann.uid, bob.uid), listOf(mine.user1Id, mine.user2Id))
        assertEquals(listOf("p1"), mine.postsUser2)
        assertEquals(listOf(bob), service.getUserFriends(ann.uid).getOrThrow())
    }

    @Test
    fun uploadedPostIsSharedThroughAConnection() = runBlocking {
        val bob = signUp("bob")
        val ann = signUp("ann")
        // Uploading also creates a post for the uploader, read back below, and the returned URL
        // must serve exactly the uploaded bytes.
        val url = koin.get<FirebaseStorageService>().uploadImage(byteArrayOf(1, 2, 3), "images/${ann.uid}.jpg", "hi").getOrThrow()
        assertArrayEquals(byteArrayOf(1, 2, 3), URL(url).readBytes())

        val post = service.getUserPosts(ann.uid).getOrThrow().single()
        // storageUrl holds the file name after "images/", not the download URL, and the owner name
        // comes from ann's user document.
        assertEquals(listOf("${ann.uid}.jpg", "hi", "ann"), listOf(post.storageUrl, post.caption, post.ownerUsername))
        assertEquals(post, service.getPostById(post.id).getOrThrow())
        val connection = service.createConnection(Connection(user1Id = ann.uid, user2Id = bob.uid)).getOrThrow()
        // One real and one missing connection id still succeed, and only bob, reachable through
        // the real one, is returned.
        assertEquals(listOf(bob.uid), service.sharePostWithConnections(post, listOf(connection.id, "missing")).getOrThrow())

        assertEquals(listOf(post), service.getPostsSharedWithUserFromConnections(bob.uid).getOrThrow())
        assertEquals(listOf(post), service.getPostsSharedWithUserFromSpecificConnections(bob.uid, listOf(ann.uid)).getOrThrow())
        assertEquals(emptyList<Post>(), service.getPostsSharedWithUserFromSpecificConnections(bob.uid, listOf("other")).getOrThrow())
    }

    @Test
    fun commentsAndReactionsReachTheirObservers() = runBlocking {
        val bob = signUp("bob")
        val ann = signUp("ann")
        val post = service.createPost(Post(ownerId = ann.uid)).getOrThrow()
        service.createConnection(Connection(user1Id = ann.uid, user2Id = bob.uid, postsUser1 = listOf(post.id))).getOrThrow()

        // produceIn collects the flow into a channel in the runBlocking scope; the first receive
        // takes the emission made before any write, so the loop below waits only for later ones.
        val comments = service.observePostComments(post.id).produceIn(this)
        comments.receive()
        val comment = service.addComment(post.id, Comment(authorId = ann.uid, text = "nice")).getOrThrow()
        // Reads emissions until one holds the new comment, failing after 5 seconds; the channel is
        // then cancelled, since runBlocking would otherwise wait forever on its still-running
        // producer.
        withTimeout(5_000) { while (comments.receive().none { it.text == "nice" }) Unit }
        comments.cancel()
        assertEquals(listOf(comment), service.getPostComments(post.id).getOrThrow())
        service.deleteComment(post.id, comment.id).getOrThrow()
        assertEquals(emptyList<Comment>(), service.getPostComments(post.id).getOrThrow())

        val reactions = service.observePostReactions(post.id).produceIn(this)
        reactions.receive()
        val like = service.addReaction(post.id, Reaction(uid = bob.uid, reaction = 0)).getOrThrow()
        withTimeout(5_000) { while (reactions.receive().none { it.id == like.id }) Unit }
        reactions.cancel()
        // Changes the reaction from 0 to 1, and the read-back list must hold only the updated
        // value.
        service.updateReaction(post.id, like.copy(reaction = 1)).getOrThrow()
        assertEquals(listOf(1), service.getPostReactions(post.id).getOrThrow().map { it.reaction })
        service.deleteReaction(post.id, like.id).getOrThrow()
        assertEquals(emptyList<Reaction>(), service.getPostReactions(post.id).getOrThrow())
    }

    @Test
    fun redeemedInviteCodeConnectsBothUsers() = runBlocking {
        val ann = signUp("ann")
        // A null second argument makes a plain invite; the code itself is the assertion message,
        // so a failure shows it.
        val code = service.generateAndStoreInviteCode(ann.uid, null).getOrThrow()
        assertTrue(code, code.matches(Regex("\\d{6}")))
        val bob = signUp("bob")
        val invite = service.getInviteCodeDetails(code).getOrThrow()
        assertEquals(listOf(ann.uid, "ann"), listOf(invite.userId, invite.userName))
        // Bob signed up last, so he is the one redeeming ann's invite.
        assertTrue(service.processInvite(invite))
        service.deleteInviteCode(code).getOrThrow()
        assertTrue(service.getInviteCodeDetails(code).isFailure)

        val forBob = service.getUserConnections(bob.uid).getOrThrow().single()
        // Ann must sign in again to read her own connections; both views share one id, and each
        // reader sees itself as user1.
        signIn(ann)
        val forAnn = service.getUserConnections(ann.uid).getOrThrow().single()
        assertEquals(forBob.id, forAnn.id)
        assertEquals(listOf(bob.uid, ann.uid), listOf(forBob.user1Id, forAnn.user1Id))

        // A post invite between connected users adds the post to the inviter's side.
        val postCode = service.generateAndStoreInviteCode(ann.uid, "p9").getOrThrow()
        signIn(bob)
        assertTrue(service.processInvite(service.getInviteCodeDetails(postCode).getOrThrow()))
        // Bob reads the post as postsUser2, which is ann's side from his view.
        assertEquals(listOf("p9"), service.getUserConnections(bob.uid).getOrThrow().single().postsUser2)
    }

    @Test
    fun deviceTokenAndWidgetStatusAreStored() = runBlocking {
        val ann = signUp("ann")
        service.updateUserDeviceToken(ann.uid, "token-1").getOrThrow()
        // Reads straight from the fcm_tokens collection, in the document named by the uid, where
        // the token is stored under the "token" field.
        val stored = FirebaseFirestore.getInstance().collection("fcm_tokens").document(ann.uid).get().await()
        assertEquals("token-1", stored.getString("token"))
        service.updateWidgetStatus(ann.uid, true).getOrThrow()
        assertTrue(service.getUserById(ann.uid).getOrThrow()!!.widgetEnabled)
        // A uid with no user document makes the update fail.
        assertTrue(service.updateWidgetStatus("nobody", true).isFailure)
    }
}
