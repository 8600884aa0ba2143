package org.elleria.peers.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.close
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.FirestoreUser
import org.junit.rules.ExternalResource
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What the widget tests stand on: the app's Koin graph for the widgets, a WorkManager of this test's app, and the
 * manifest's content providers (FileProvider, compose resources) that Android creates and Robolectric doesn't.
 * work-testing 2.9.1 doesn't run against work-runtime 2.10, so the WorkManager is made the way work-testing 2.10
 * makes one; androidx.startup's provider is left out because WorkManager can be initialized once per JVM only.
 */
class WidgetTestRule : ExternalResource() {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var koin: Koin
    lateinit var work: WorkManager
    private val workThreads = Executors.newFixedThreadPool(2) as ThreadPoolExecutor

    override fun before() {
        koin = GlobalContext.get()
        val config = Configuration.Builder().setDefaultProcessName(app.packageName).setTaskExecutor(workThreads).build()
        work = TestWorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)).also { WorkManagerImpl.setDelegate(it) }
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
            .providers.orEmpty().filter { !it.name.startsWith("androidx.startup") }.forEach { info ->
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
            }
        providers.values.forEach { shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(it) }
        // Glance lists the app's receivers once and keeps the list in one DataStore for the whole JVM: an earlier test
        // may have listed none, so the list is emptied to be read again from the providers above
        @Suppress("UNCHECKED_CAST")
        val glanceReceivers = GlanceAppWidgetManager::class.java.getDeclaredField("dataStoreSingleton").apply { isAccessible = true }
            .get(null) as DataStore<Preferences>?
        runBlocking { glanceReceivers?.edit { it.clear() } }
    }

    override fun after() {
        try {
            runBlocking { Firebase.auth.signOut() }
            WorkManagerImpl.setDelegate(null)
            // Its database is closed only once its threads are idle, and they end with it: a task still running on the
            // closed database would hang in SQLite and hold up every later test's databases.
            awaitOnMain { Unit.takeIf { workThreads.activeCount == 0 && workThreads.queue.isEmpty() } }
            (work as WorkManagerImpl).close()
            workThreads.shutdown()
            workThreads.awaitTermination(10, TimeUnit.SECONDS)
        } finally {
            stopKoin()
        }
    }

    /** Runs [block] off the main thread while the main looper runs: Glance and the stores may post to it meanwhile. */
    fun offMain(block: suspend () -> Unit) {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        awaitOnMain { result.takeIf { it.isCompleted } }
        runBlocking { result.await() }
    }

    /** Lets the main looper run (WorkManager and Glance post to it) until [read] gives a value. */
    fun <T : Any> awaitOnMain(read: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    // both widget kinds as the launcher lists them
    private val providers = listOf<Class<*>>(WidgetReceiver::class.java, LargeWidgetReceiver::class.java).associateWith { receiver ->
        AppWidgetProviderInfo().apply { provider = ComponentName(app, receiver) }
    }

    /**
     * A widget of [receiver]'s kind on the home screen, under an id of this test's own. Glance keeps each id's state
     * store for the whole JVM, and a store that an earlier test's session left mid-write would hold up this one.
     */
    fun placeWidget(receiver: Class<*>, id: Int): GlanceId {
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(idBase + id, providers.getValue(receiver))
        return GlanceAppWidgetManager(app).getGlanceIdBy(idBase + id)
    }
    private val idBase = testsSoFar.getAndIncrement() * 10

    private companion object {
        val testsSoFar = AtomicInteger()
    }

    /** A new account, signed in, with its user document. */
    suspend fun signUp(name: String): FirestoreUser {
        val uid = Firebase.auth.createUserWithEmailAndPassword("$name-${UUID.randomUUID()}@example.com", "secret1").user!!.uid
        return koin.get<FirebaseFirestoreService>().createUser(FirestoreUser(uid = uid, userName = name)).getOrThrow()
    }

    fun uniqueWork(name: String) = work.getWorkInfosForUniqueWork(name).get().singleOrNull()
}
