/*
 * Shows the widget prompt screen: a top bar with logo, greeting and username, and a body handed to
 * WidgetPromptScreenContent. State from WidgetPromptViewModel, HistoryViewModel and
 * PreferencesRepository is collected as Compose state. The post image comes from a cached
 * preference URL or from a random post loaded by the ViewModel, and is passed through
 * ImageUrlResolver before it reaches the content. A one-time startup effect checks the cache,
 * loads user data and widget status, and the friend code popup opens by itself when the preference
 * says it was never seen. Both popup flags are held here and changed only through callbacks passed
 * to the content.
 */
package org.elleria.peers.ui.widgetPromptScreen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.navigation.NavController
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.elleria.peers.data.preferences.PreferencesRepository
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.historyScreen.HistoryViewModel
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Jua_Regular
import peers.composeapp.generated.resources.peerLogo

@Composable
fun WidgetPromptScreen(
    modifier: Modifier = Modifier,
    navController: NavController,
    viewModel: WidgetPromptViewModel = koinViewModel(),
    historyViewModel: HistoryViewModel = koinInject(),
    analyticsViewModel: AnalyticsViewModel   = koinViewModel(),
    repository: PreferencesRepository = koinInject()
) {
    // Used both as the screen-view name and as the prefix of the popup analytics event, so
    // renaming it changes both logged strings.
    val screenName = "WidgetPrompt"
    println("DEBUG_WIDGET_PROMPT_SCREEN: ========== WidgetPromptScreen started ==========")
    // Keyed on Unit, so the screen view is logged once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { analyticsViewModel.logScreenView(screenName) }

    val userConnections by historyViewModel.userConnections.collectAsState()
    val randomPost by viewModel.randomPost.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val isWidgetAdded by viewModel.isWidgetAdded.collectAsState()
    val username by viewModel.username.collectAsState()

    // Cached image URL from preferences
    val cachedImageUrl by repository.widgetPromptScreenRandomPostUrl.collectAsState(initial = "")

    // Track whether the friend invite popup has ever been shown
    val hasSeenFriendInvitePopup by repository.hasSeenFriendInvitePopup.collectAsState(initial = true)
    // Popup flags live in this function so the auto-show effect below and the content's callbacks
    // both write the same state.
    var showFriendCodePopup by remember { mutableStateOf(false) }
    var showPopup by remember { mutableStateOf(false) }
    // Starts true so the first frame reports loading instead of falling through to a ViewModel
    // load before the startup effect has read the cache.
    var shouldUseCachedUrl by remember { mutableStateOf(true) } // Start optimistic

    // Stays null until the first successful or fallback resolution, and only this value is handed
    // to the content.
    var resolvedImageUrl by remember { mutableStateOf<String?>(null) }

    // Source URL that gets resolved below
    val sourceImageUrl = when {
        // An empty cached value counts as no cache, so the random post is used instead.
        shouldUseCachedUrl && cachedImageUrl.isNotEmpty() -> cachedImageUrl
        randomPost != null -> randomPost!!.storageUrl
        else -> null
    }

    // Resolve image URL asynchronously
    LaunchedEffect(sourceImageUrl) {
        // With no source yet, the effect does nothing and runs again when the key changes to a
        // real URL.
        if (sourceImageUrl == null) return@LaunchedEffect
        // Once set, later changes of the source, for example from the cached URL to a random post,
        // leave the first resolved URL in place.
        if (resolvedImageUrl != null) return@LaunchedEffect // Already resolved

        try {
            val resolvedUrl = org.elleria.peers.service.ImageUrlResolver.getAuthenticatedImageUrl(sourceImageUrl)
            resolvedImageUrl = resolvedUrl
            println("DEBUG_WIDGET_PROMPT: URL resolved")
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Rethrown so that a key change or leaving composition cancels the coroutine instead
            // of being caught below and writing a fallback URL.
            throw e
        } catch (e: Exception) {
            println("DEBUG_WIDGET_PROMPT: Error resolving URL: ${e.message}")
            // On failure the unresolved source URL is shown, so the image still has something to
            // load.
            resolvedImageUrl = sourceImageUrl
        }
    }

    // Use the cached URL if present, otherwise load a random post from the ViewModel
    LaunchedEffect(Unit) {
        println("DEBUG_WIDGET_PROMPT_SCREEN: Checking for cached image URL...")
        // Read directly from the repository because the collected flow above still holds its empty
        // initial value at this point.
        val savedUrl = repository.getWidgetPromptScreenRandomPostUrl()
        if (savedUrl.isNotEmpty()) {
            println("DEBUG_WIDGET_PROMPT_SCREEN: Found cached image URL: $savedUrl")
            shouldUseCachedUrl = true
        } else {
            println("DEBUG_WIDGET_PROMPT_SCREEN: No cached URL found, loading from ViewModel")
            // Turning the cache off makes isActuallyLoading follow the ViewModel's isLoading from
            // now on.
            shouldUseCachedUrl = false
            viewModel.loadRandomPost()
        }
        // User data and widget status are requested on both paths, whether the cache hit or not.
        viewModel.loadUserData()
        viewModel.checkWidgetStatus()
    }

    // Show friend code popup automatically only if never seen before
    LaunchedEffect(hasSeenFriendInvitePopup) {
        println("DEBUG_WIDGET_PROMPT_POPUP: hasSeenFriendInvitePopup = $hasSeenFriendInvitePopup")
        // The preference is collected with an initial true, so nothing opens before it emits; if
        // it then emits false, this effect reruns and opens the popup.
        if (!hasSeenFriendInvitePopup) {
            println("DEBUG_WIDGET_PROMPT_POPUP: Showing friend code popup automatically")
            analyticsViewModel.logEvent("$screenName FriendPopup autoshown")
            showFriendCodePopup = true
        }
    }

    // Pick the displayed image URL and log where it came from
    val imageUrl = if (shouldUseCachedUrl && cachedImageUrl.isNotEmpty()) {
        println("DEBUG_WIDGET_PROMPT_SCREEN: Using cached image URL: $cachedImageUrl")
        // Inside a branch, this effect runs once each time that branch enters composition, so
        // switching from the cached branch to the post branch logs the second event too.
        LaunchedEffect(Unit) { analyticsViewModel.logEvent("WidgetPrompt Using cached image") }
        cachedImageUrl
    } else if (randomPost != null) {
        // A storageUrl starting with http is used as is; any other value is treated as a file name
        // under images, so abc.jpg becomes a URL ending in images%2Fabc.jpg?alt=media.
        val url = if (randomPost!!.storageUrl.startsWith("http")) {
            randomPost!!.storageUrl
        } else {
            "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/images%2F${randomPost!!.storageUrl}?alt=media"
        }
        println("DEBUG_WIDGET_PROMPT_SCREEN: Using ViewModel image URL: $url")
        LaunchedEffect(Unit) { analyticsViewModel.logEvent("WidgetPrompt Using VM image") }
        url
    } else {
        println("DEBUG_WIDGET_PROMPT_SCREEN: No image URL available")
        LaunchedEffect(Unit) { analyticsViewModel.logEvent("WidgetPrompt No image URL") }
        null
    }

    // Loading state depends on whether the cache is used
    val isActuallyLoading = when {
        // Example: cache on with a saved URL gives false; cache on while the flow still holds its
        // empty initial value gives true until it emits or the startup effect turns the cache off.
        shouldUseCachedUrl && cachedImageUrl.isNotEmpty() -> false // Using cache, no loading
        shouldUseCachedUrl && cachedImageUrl.isEmpty() -> true // Looking for cache, loading
        // The else branch below cannot be reached, because the first three cases cover every
        // combination.
        !shouldUseCachedUrl -> isLoading // Loading from ViewModel
        else -> false
    }

    println("DEBUG_WIDGET_PROMPT_SCREEN: Current state:")
    println("DEBUG_WIDGET_PROMPT_SCREEN:   - shouldUseCachedUrl: $shouldUseCachedUrl")
    println("DEBUG_WIDGET_PROMPT_SCREEN:   - cachedImageUrl: $cachedImageUrl")
    println("DEBUG_WIDGET_PROMPT_SCREEN:   - randomPost: ${randomPost?.id}")
    println("DEBUG_WIDGET_PROMPT_SCREEN:   - isActuallyLoading: $isActuallyLoading")
    println("DEBUG_WIDGET_PROMPT_SCREEN:   - final imageUrl: $imageUrl")

    // The content gets the inner padding so it is laid out below the custom top bar.
    Scaffold(
        modifier = modifier,
        topBar = {
            Row(
                modifier = Modifier
                    .padding(horizontal = localAppDimens.current.pad16)
                    .padding(top = localAppDimens.current.topBarTopSpacing),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    modifier = Modifier.size(localAppDimens.current.logo50),
                    painter = painterResource(resource = Res.drawable.peerLogo),
                    contentDescription = "Peer Logo"
                )
                Spacer(Modifier.width(localAppDimens.current.pad16))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Welcome to Peers!",
                        color = Color(0xFFC5C5C5),
                        fontSize = MaterialTheme.typography.titleLarge.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Jua_Regular))
                    )
                    // Shows the ViewModel's username, which fills in after loadUserData runs in
                    // the startup effect.
                    Text(
                        text = username,
                        color = Color.White,
                        fontSize = MaterialTheme.typography.headlineMedium.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Jua_Regular))
                    )
                }
            }
        },
        containerColor = primaryBlack
    ) { paddingValues ->
        WidgetPromptScreenContent(
            analyticsViewModel,
            viewModel,
            userConnections,
            navController,
            isActuallyLoading,
            resolvedImageUrl,
            screenName,
            showPopup = showPopup,
            onShowPopupChange = { showPopup = it },
            showFriendCodePopup = showFriendCodePopup,
            onShowFriendCodePopupChange = { showFriendCodePopup = it },
            modifier = Modifier.padding(paddingValues)
        )

    }
}
