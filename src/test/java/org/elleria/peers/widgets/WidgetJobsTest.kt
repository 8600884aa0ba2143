/*
 * Tests the home-screen widgets under Robolectric: their background workers, taps, receivers and
 * clearing on sign-out. WidgetTestRule supplies the app, Koin, WorkManager and widget placement.
 * Most tests seed Firestore and Storage through shareWithMe, place a widget and run a worker with
 * runWorker. They then read the widget's stored Glance state through smallState or largeState and
 * render it with runGlanceAppWidgetUnitTest. Scheduled work is found by its unique name, and a
 * cycle's name ends in the widget GlanceId's hashCode; bodies that call suspend Glance state
 * functions run under runBlocking or through env.offMain.
 */
package org.elleria.peers.widgets

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.testing.unit.runGlanceAppWidgetUnitTest
import androidx.glance.testing.unit.hasContentDescription
import androidx.glance.testing.unit.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.workDataOf
import com.google.firebase.FirebaseApp
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.storage.Data
import dev.gitlive.firebase.storage.storage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.elleria.peers.MainActivity
import org.elleria.peers.data.local.db.dao.ConnectionDao
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.data.repository.PeersRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Connection
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.models.Post
import org.elleria.peers.service.WidgetUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WidgetJobsTest {
    @get:Rule
    val env = WidgetTestRule()
    private val app get() = env.app
    private val firestore get() = env.koin.get<FirebaseFirestoreService>()
    private val prefs get() = env.koin.get<WidgetPreferencesRepository>()

    /** Ann shares posts with the signed-in Bob, and Bob's widget shows Ann. */
    private suspend fun shareWithMe(vararg images: String): FirestoreUser {
        val ann = env.signUp("ann")
        val bob = env.signUp("bob")
        // Each image name becomes one post; subtracting the index from the time makes earlier
        // names newer.
        val posts = images.mapIndexed { i, image ->
            // As the app uploads a photo: the bytes under images/, the post keeps the file name.
            val stored = Firebase.storage.reference("images/$image").apply { putData(Data(ByteArray(64) { it.toByte() })) }
            // A missing image: a download URL whose object is gone from the stand-in's store.
            val storageUrl = if (!image.startsWith("missing")) image
                else stored.getDownloadUrl().also { java.io.File(FirebaseApp.getInstance().applicationContext.filesDir, "storage/images/$image").delete() }
            // Each post is shared only with the second user, who stays signed in as the latest
            // sign-up.
            firestore.createPost(Post(ownerId = ann.uid, ownerUsername = "ann", sharedWith = listOf(bob.uid),
                createdAt = System.currentTimeMillis() - i, storageUrl = storageUrl)).getOrThrow()
        }
        firestore.createConnection(Connection(user1Id = ann.uid, user1Name = "ann", user2Id = bob.uid, user2Name = "bob",
            postsUser1 = posts.map { it.id })).getOrThrow()
        // Selects the first user's connection for the widget, with showMyPosts off.
        prefs.saveAllPreferences(listOf(ann.uid), false)
        return ann
    }

    /**
     * Enqueues one request with the given input pairs and polls until its WorkInfo reaches a
     * finished state, then returns that state; reified lets the builder take W's class at the call
     * site.
     */
    private inline fun <reified W : ListenableWorker> runWorker(vararg input: Pair<String, Any?>): WorkInfo.State {
        val request = OneTimeWorkRequestBuilder<W>().setInputData(workDataOf(*input)).build()
        env.work.enqueue(request)
        return env.awaitOnMain { env.work.getWorkInfoById(request.id).get()?.state?.takeIf { it.isFinished } }
    }

    /**
     * Reads the stored Glance state for one widget; the cast throws if the stored value is not of
     * that definition's type.
     */
    private suspend fun smallState(id: GlanceId) = getAppWidgetState(app, ChallengeWidgetStateDefinition, id) as ChallengeWidgetState
    private suspend fun largeState(id: GlanceId) = getAppWidgetState(app, LargeWidgetStateDefinition, id) as LargeWidgetState

    /**
     * Renders the small widget's content for a given state in Glance's unit-test host and passes
     * only if some node shows the text; with photo, exactly one challenge image must also be
     * present.
     */
    private fun assertSmallWidgetShows(state: ChallengeWidgetState, text: String, photo: Boolean = false) = runGlanceAppWidgetUnitTest {
        setContext(app)
        setState(state)
        provideComposable { ChallengeWidget().WidgetContent() }
        onAllNodes(hasText(text)).assertAny(hasText(text))
        if (photo) onAllNodes(hasContentDescription("Challenge Image")).assertCountEquals(1)
    }

    @Test
    fun smallWidgetShowsFriendsPostsAndCycles() = runBlocking {
        shareWithMe("img1.jpg", "img2.jpg")
        val widget = env.placeWidget(WidgetReceiver::class.java, 1)

        // refresh_data makes the worker load the shared posts into the placed widget's state.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker<ChallengeWidgetWorker>("refresh_data" to true))
        val shown = smallState(widget) as ChallengeWidgetState.Success
        assertEquals("ann", shown.users.single().userName)
        assertEquals(2, shown.users.single().challenges.size)
        // The downloaded image reaches the widget through the app's FileProvider content URI.
        assertTrue(shown.currentImageUrl!!.startsWith("content://org.elleria.peers.fileprovider/"))
        assertSmallWidgetShows(shown, "@ann", photo = true)
        // A successful refresh also schedules this widget's cycle work under a name built from its
        // GlanceId hashCode.
        env.awaitOnMain { env.uniqueWork("challenge_widget_cycle_${widget.hashCode()}") }

        // One cycle run for this widget moves it from challenge 0 to 1 of its two posts.
        runWorker<ChallengeWidgetWorker>("cycle_widget" to true, "target_widget_id" to widget.toString())
        assertEquals(1, (smallState(widget) as ChallengeWidgetState.Success).currentChallengeIndex)
    }

    @Test
    fun aRefreshSchedulesTheNextCycleOfEveryPlacedWidget() = runBlocking {
        shareWithMe("img1.jpg", "img2.jpg")
        // Two small widgets with ids 1 and 3 and two large ones with ids 2 and 4.
        val small = listOf(1, 3).map { env.placeWidget(WidgetReceiver::class.java, it) }
        val large = listOf(2, 4).map { env.placeWidget(LargeWidgetReceiver::class.java, it) }
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker<ChallengeWidgetWorker>("refresh_data" to true))
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker<LargeWidgetWorker>("refresh_large_data" to true))
        // After both refreshes, every placed widget has its own cycle work, not just the first of
        // each size.
        small.forEach { env.awaitOnMain<WorkInfo> { env.uniqueWork("challenge_widget_cycle_${it.hashCode()}") } }
        large.forEach { env.awaitOnMain<WorkInfo> { env.uniqueWork("large_widget_cycle_${it.hashCode()}") } }
    }

    @Test
    fun smallWidgetWithoutPostsOrImageShowsEmptyOrError() = runBlocking {
        // Placed before any post exists, so the refresh leaves the empty state that shows "Tap to
        // edit".
        val widget = env.placeWidget(WidgetReceiver::class.java, 1)
        env.signUp("bob")
        runWorker<ChallengeWidgetWorker>("refresh_data" to true)
        assertSmallWidgetShows(smallState(widget), "Tap to edit")

        // A post whose image can no longer be downloaded turns the same widget into an Error
        // state.
        shareWithMe("missing.jpg")
        runWorker<ChallengeWidgetWorker>("refresh_data" to true)
        val failed = smallState(widget) as ChallengeWidgetState.Error
        assertTrue(failed.message.startsWith("Failed to load data"))
        assertSmallWidgetShows(failed, "Failed to load data")
    }

    @Test
    fun largeWidgetShowsFriendsPosts() = runBlocking {
        shareWithMe("img1.jpg")
        val widget = env.placeWidget(LargeWidgetReceiver::class.java, 2)

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker<LargeWidgetWorker>("refresh_large_data" to true))
        val shown = largeState(widget) as LargeWidgetState.Success
        assertEquals("ann", shown.users.single().userName)
        // The large state keeps a local file path rather than a content URI, and that file holds
        // bytes.
        assertTrue(java.io.File(shown.currentImageUrl!!).length() > 0)
        runGlanceAppWidgetUnitTest {
            setContext(app)
            setState(shown)
            provideComposable { LargeWidget().LargeWidgetContent() }
            onAllNodes(hasText("@ann")).assertAny(hasText("@ann"))
        }
    }

    @Test
    fun tapsOpenThePostOrTheConfiguration() {
        val small = env.placeWidget(WidgetReceiver::class.java, 1)
        val large = env.placeWidget(LargeWidgetReceiver::class.java, 2)
        // The body suspends, so env.offMain runs it off the main thread.
        env.offMain { tapsOpen(small, large) }
    }

    private suspend fun tapsOpen(small: GlanceId, large: GlanceId) {
        // The same single post is written straight into both widgets' state, with no worker
        // involved.
        val post = PostWidget(id = "p1", name = "Shared by ann", challengePicUrl = "http://localhost/img1.jpg")
        val users = listOf(UserDataModel(userId = "a", userName = "ann", challenges = listOf(post)))
        updateAppWidgetState(app, ChallengeWidgetStateDefinition, small) { ChallengeWidgetState.Success(users) }
        updateAppWidgetState(app, LargeWidgetStateDefinition, large) { LargeWidgetState.Success(users) }

        // A content tap starts MainActivity with the post id, image URL and username as string
        // extras.
        for ((tap, widget) in listOf(ChallengeWidgetClickCallback() to small, LargeWidgetClickCallback() to large)) {
            tap.onAction(app, widget, actionParametersOf())
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, opened.component!!.className)
            assertEquals(listOf("p1", post.challengePicUrl, "ann"), listOf("POST_ID", "IMAGE_URL", "USERNAME").map { opened.getStringExtra(it) })
        }
        // An empty-state tap starts that size's configure activity with the widget's platform id.
        for ((tap, widget, configure) in listOf(Triple(EmptyStateClickCallback(), small, ChallengeWidgetConfigureActivity::class.java),
                Triple(LargeWidgetEmptyStateClickCallback(), large, LargeWidgetConfigureActivity::class.java))) {
            tap.onAction(app, widget, actionParametersOf())
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(configure.name, opened.component!!.className)
            assertEquals(GlanceAppWidgetManager(app).getAppWidgetId(widget), opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        }
    }

    @Test
    fun receiversScheduleAndCancelTheirWork() {
        for ((receiver, id, prefix) in listOf(Triple(WidgetReceiver(), 1, "challenge_widget"), Triple(LargeWidgetReceiver(), 2, "large_widget"))) {
            val widget = env.placeWidget(receiver.javaClass, id)
            // onEnabled schedules the refresh-all work under the receiver's prefix.
            receiver.onEnabled(app)
            env.awaitOnMain { env.uniqueWork("${prefix}_refresh_all") }

            // the pending result the system hands a receiver for an update broadcast, which Glance finishes
            receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0))
            // onUpdate leaves an ENQUEUED cycle for the updated widget.
            receiver.onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(GlanceAppWidgetManager(app).getAppWidgetId(widget)))
            val cycle = "${prefix}_cycle_${widget.hashCode()}"
            assertEquals(WorkInfo.State.ENQUEUED, env.awaitOnMain { env.uniqueWork(cycle) }.state)

            // onDisabled cancels that widget's cycle work.
            receiver.onDisabled(app)
            env.awaitOnMain { env.uniqueWork(cycle)?.state?.takeIf { it == WorkInfo.State.CANCELLED } }
        }
    }

    @Test
    fun signOutClearsBothWidgets() {
        val small = env.placeWidget(WidgetReceiver::class.java, 1)
        val large = env.placeWidget(LargeWidgetReceiver::class.java, 2)
        env.offMain { signOutClears(small, large) }
    }

    private suspend fun signOutClears(small: GlanceId, large: GlanceId) {
        // Both widgets get a state, the selection is not empty and one cached image file exists,
        // so every clearing step has something to remove.
        updateAppWidgetState(app, ChallengeWidgetStateDefinition, small) { ChallengeWidgetState.Success(emptyList()) }
        updateAppWidgetState(app, LargeWidgetStateDefinition, large) { LargeWidgetState.Success(emptyList()) }
        prefs.saveAllPreferences(listOf("a"), true)
        val cached = java.io.File(app.cacheDir, "challenge_1.jpg").apply { writeBytes(ByteArray(1)) }

        // The same interface whose clearAllWidgetDataAndUpdate SignOutService is given.
        env.koin.get<WidgetManagerInterface>().clearAllWidgetDataAndUpdate()

        assertEquals(emptyList<String>(), prefs.selectedConnections.first())
        assertFalse(cached.exists())
        val message = "Please sign in and reconfigure the widget"
        // Both widgets end in an Error state with the same sign-in message.
        assertEquals(ChallengeWidgetState.Error(message), smallState(small))
        assertEquals(LargeWidgetState.Error(message), largeState(large))
    }

    @Test
    fun addingTheWidgetSelectsAllMyConnectionsThenOpensTheApp() = runBlocking {
        val ann = env.signUp("ann")
        val bob = env.signUp("bob")
        firestore.createConnection(Connection(user1Id = ann.uid, user1Name = "ann", user2Id = bob.uid, user2Name = "bob")).getOrThrow()
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)

        // Robolectric's launcher places the widget and answers through the callback of the pin request
        WidgetUtil.navigateToAddWidget()

        // The pin callback selects every connection of the signed-in user, here only the first
        // user's, and turns showMyPosts on.
        env.awaitOnMain { runBlocking { prefs.selectedConnections.first() }.takeIf { it == listOf(ann.uid) } }
        assertTrue(prefs.showMyPosts.first())
        // After the pin completes, MainActivity is started.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The configuration then keeps Ann without my posts; a friend added later changes the cached connections, not the selection.
        prefs.saveAllPreferences(listOf(ann.uid), false)
        // A second connection for the signed-in user, to a uid with no account.
        firestore.createConnection(Connection(user1Id = bob.uid, user1Name = "bob", user2Id = "cy", user2Name = "cy")).getOrThrow()
        env.koin.get<PeersRepository>().refreshUserConnections(bob.uid)
        // The refresh pulls the new connection into the local table; the poll ends when the count
        // reaches 2.
        env.awaitOnMain { env.koin.get<ConnectionDao>().let { runBlocking { it.getConnectionCount() } }.takeIf { it == 2 } }
        // A one-second pause lets any reaction to the changed connections reach the preferences
        // before they are read.
        val settled = System.currentTimeMillis() + 1_000
        env.awaitOnMain { Unit.takeIf { System.currentTimeMillis() > settled } }
        // The selection and showMyPosts are still the values saved by hand: the new connection was
        // not added and showMyPosts stays false.
        assertEquals(listOf(ann.uid) to false, prefs.selectedConnections.first() to prefs.showMyPosts.first())
    }
}
