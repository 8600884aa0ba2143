/*
 * Turns incoming VIEW intents into navigation to the invite screen, and builds the share text for
 * an invite. processIntent first asks Firebase Dynamic Links to resolve the intent. If nothing
 * resolves, or the lookup fails, it treats the raw URI as a regular link, so both paths end in
 * queueDeepLink. Queued callbacks are drained on the main thread once NavControllerProvider has a
 * controller. initialize must run before processIntent. The pending queue and the checking flag
 * are shared state across all calls.
 */
package org.elleria.peers.deeplink

import android.content.Intent
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.navigation.NavControllerProvider
import org.elleria.peers.navigation.NavRoutes

object DeepLinkManager {
    private var firestoreService: FirebaseFirestoreService? = null
    /**
     * Holds only the caller's callbacks, not the link itself, so every queued entry leads to the
     * same invite-screen navigation.
     */
    private val pendingDeepLinks = ConcurrentLinkedQueue<PendingDeepLink>()
    private var isInitialized = false
    /**
     * True while a drain or retry coroutine is pending. A second processQueuedDeepLinks call
     * returns at once and relies on that coroutine to pick up new entries.
     */
    private var isCheckingNavController = false


    private val dynamicLinkPattern = Pattern.compile(
        "peersconnect\\.page\\.link/peers(?:\\?.*)?$"
    )
    /**
     * Until this runs, processIntent reports failure for every intent.
     */
    fun initialize(firestoreService: FirebaseFirestoreService) {
        println("DEBUG_DEEPLINK: Initializing DeepLinkManager")
        this.firestoreService = firestoreService
        isInitialized = true
        println("DEBUG_DEEPLINK: DeepLinkManager initialized: $isInitialized")
    }

    fun isInitialized(): Boolean = isInitialized


    private data class PendingDeepLink(
        val onSuccess: () -> Unit,
        val onFailure: () -> Unit
    )

    /**
     * A missing initialization, a null intent, a non-VIEW action or missing data each call
     * onFailure synchronously and stop. Otherwise the outcome arrives later through the Firebase
     * listeners.
     */
    fun processIntent(
        intent: Intent?,
        onSuccess: () -> Unit = {},
        onFailure: () -> Unit = {}
    ) {
        println("DEBUG_DEEPLINK: In processIntent")

        if (!isInitialized) {
            println("DEBUG_DEEPLINK: DeepLinkManager not initialized")
            onFailure()
            return
        }

        if (intent == null) {
            println("DEBUG_DEEPLINK: Intent is null")
            onFailure()
            return
        }

        if (intent.action != Intent.ACTION_VIEW) {
            println("DEBUG_DEEPLINK: Intent action is not ACTION_VIEW: ${intent.action}")
            onFailure()
            return
        }

        intent.data ?: run {
            println("DEBUG_DEEPLINK: Intent data is null")
            onFailure()
            return
        }

        // A result with a non-null link is queued directly, and its link value is only logged. A
        // null result or a failed lookup falls back to processRegularDeepLink.
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener { pendingDynamicLink ->
                if (pendingDynamicLink != null && pendingDynamicLink.link != null) {
                    println("DEBUG_DEEPLINK: Successfully received dynamic link: ${pendingDynamicLink.link}")
                    // Switches to Main so the queue and the checking flag are handled on the main
                    // thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        withContext(Dispatchers.Main) {
                            queueDeepLink(onSuccess, onFailure)
                        }
                    }
                } else {
                    processRegularDeepLink(intent, onSuccess, onFailure)
                }
            }
            .addOnFailureListener { e ->
                println("DEBUG_DEEPLINK: Error getting dynamic link: ${e.message}")
                processRegularDeepLink(intent, onSuccess, onFailure)
            }
    }

    private fun processRegularDeepLink(intent: Intent, onSuccess: () -> Unit, onFailure: () -> Unit) {
        // Repeats the data check because this is also the fallback path; onFailure fires only when
        // data is null.
        val data = intent.data ?: run {
            onFailure()
            return
        }
        println("DEBUG_DEEPLINK: Processing regular deep link URI: $data")
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                queueDeepLink(onSuccess, onFailure)
            }
        }
    }

    private fun queueDeepLink(onSuccess: () -> Unit, onFailure: () -> Unit) {
        println("DEBUG_DEEPLINK: Queueing deep link for processing")
        // Adds the entry, then drains at once, so a link is handled immediately when the
        // controller already exists.
        pendingDeepLinks.add(PendingDeepLink(onSuccess, onFailure))
        processQueuedDeepLinks()
    }

    // Handles queued links once the NavController exists, otherwise retries after a short delay.
    private fun processQueuedDeepLinks() {

        if (isCheckingNavController) {
            println("DEBUG_DEEPLINK: Already checking for NavController, skipping")
            return
        }
        isCheckingNavController = true

        CoroutineScope(Dispatchers.Main).launch {
            if (NavControllerProvider.manager.getNavController() != null) {
                println("DEBUG_DEEPLINK: NavController is available, processing ${pendingDeepLinks.size} queued deep links")


                // Drains every entry present, and onSuccess runs after each navigation attempt
                // even if navigation was deferred or threw. For example, three queued links give
                // three navigateTo attempts and three onSuccess calls.
                while (pendingDeepLinks.isNotEmpty()) {
                    val pendingDeepLink = pendingDeepLinks.poll()
                    navigateToInviteScreen()
                    pendingDeepLink.onSuccess()
                }

                isCheckingNavController = false
            } else {

                println("DEBUG_DEEPLINK: NavController not available yet, will retry later")
                // Polls every 500 ms. The flag is cleared before the recursive call, otherwise
                // that call would hit its own guard and return. Polling stops when the queue is
                // empty.
                delay(500)
                isCheckingNavController = false
                if (pendingDeepLinks.isNotEmpty()) {
                    println("DEBUG_DEEPLINK: Retrying to process queued deep links")
                    processQueuedDeepLinks()
                }
            }
        }
    }

    private fun isDynamicLink(url: String): Boolean {
        return dynamicLinkPattern.matcher(url).find()
    }

    private fun navigateToInviteScreen() {
        println("DEBUG_DEEPLINK: Attempting to navigate to invite screen")
        val navController = NavControllerProvider.manager.getNavController() ?: run {
            println("DEBUG_DEEPLINK: NavController is null, cannot navigate")
            return
        }

        // The graph counts as ready once the back stack has an entry. If it has none, there is a
        // single retry after 800 ms, which navigates only if the graph is ready by then and
        // otherwise gives up.
        val graphReady = navController.currentBackStackEntry != null
        if (!graphReady) {
            println("DEBUG_DEEPLINK: Navigation graph not ready yet, will retry")
            CoroutineScope(Dispatchers.Main).launch {
                delay(800)
                if (navController.currentBackStackEntry != null) {
                    navigateToInviteScreen()
                }
            }
            return
        }

        val route = NavRoutes.InviteScreen.route
        println("DEBUG_DEEPLINK: Navigating to route: $route")
        // Exceptions from navigateTo are logged and swallowed, so the drain loop continues with
        // the next entry.
        try {
            NavControllerProvider.manager.navigateTo(route)
            println("DEBUG_DEEPLINK: Navigation command sent")
        } catch (e: Exception) {
            println("DEBUG_DEEPLINK: Navigation failed with exception: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Returns the message with the invite code, a blank line, then the base URL. For example,
     * "ABC" yields "Invite code : ABC." followed by the invite sentence and the URL. Only the URL
     * is logged, not the code.
     */
    fun generateDeepLink(inviteCode: String): String {
        val baseUrl = "https://peersconnect.page.link/peers"
        val message = """
            Invite code : $inviteCode.
            
            I want to add you on my Home Screen with Peers!
        """.trimIndent()

        println("DEBUG_DEEPLINK: Generated deep link: $baseUrl")
        return "$message\n\n$baseUrl"
    }
}
