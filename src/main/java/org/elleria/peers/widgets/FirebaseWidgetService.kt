package org.elleria.peers.widgets

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.app
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.storage.FirebaseStorage
import dev.gitlive.firebase.storage.storage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Post

/**
 * Both injected services are resolved lazily on first access, so Koin must have definitions for
 * them before the first fetch. Storage is obtained when the instance is constructed.
 */
class FirebaseWidgetService : KoinComponent {

    // Initialize Firebase Storage and get services from Koin
    private val storage: FirebaseStorage = Firebase.storage
    private val firestoreService: FirebaseFirestoreService by inject()

    // Get widget preferences repository from Koin
    private val preferencesRepository: WidgetPreferencesRepository by inject()

    /**
     * Fetches the posts to show in the widget, filtered by the user's widget preferences,
     * and resolves their image URLs from Firebase Storage
     */
    suspend fun fetchAllUploadedImages(): List<UserDataModel> = withContext(Dispatchers.IO) {
        try {
            println("DEBUG_WIDGET: Starting fetchAllUploadedImages")

            // Get the current user ID
            val currentUser = Firebase.auth.currentUser
            val userId = currentUser?.uid

            println("DEBUG_WIDGET: Current user ID: $userId")

            // Without a signed-in user, nothing is queried and the widget receives an empty list.
            if (userId == null) {
                println("DEBUG_WIDGET: No current user found")
                return@withContext emptyList()
            }

            if (firestoreService == null) {
                println("DEBUG_WIDGET: FirestoreService is null, returning empty list")
                return@withContext emptyList()
            }

            // Get user's widget preferences
            val selectedConnectionIds = preferencesRepository.selectedConnections.first()
            // first() reads only the current value of each preference flow. Changes made later are
            // not seen until the next call.
            val showMyPosts = preferencesRepository.showMyPosts.first()

            println("DEBUG_WIDGET: Initial preferences - selected connections: ${selectedConnectionIds.size}, my posts: $showMyPosts")

            // Nothing to show when no filters are selected
            val noFiltersSelected = selectedConnectionIds.isEmpty() && !showMyPosts
            // With both filters off, no Firestore query is made.
            if (noFiltersSelected) {
                println("DEBUG_WIDGET: No filters selected, returning empty list")
                return@withContext emptyList()
            }

            // Use a variable to track all posts we retrieve
            val allPosts = mutableListOf<Post>()

            // Get posts from selected connections first
            if (selectedConnectionIds.isNotEmpty()) {
                println("DEBUG_WIDGET: About to call getPostsSharedWithUserFromSpecificConnections with ${selectedConnectionIds.size} connections")
                val connectionsResult = firestoreService.getPostsSharedWithUserFromSpecificConnections(
                    userId,
                    selectedConnectionIds
                )

                println("DEBUG_WIDGET: getPostsSharedWithUserFromSpecificConnections returned: isSuccess=${connectionsResult.isSuccess}")

                // A failed query is logged and skipped, so the other source can still supply
                // posts. Its exception is not rethrown.
                if (connectionsResult.isSuccess) {
                    val connectionPosts = connectionsResult.getOrNull() ?: emptyList()
                    println("DEBUG_WIDGET: Retrieved ${connectionPosts.size} connection posts")
                    allPosts.addAll(connectionPosts)
                } else {
                    val error = connectionsResult.exceptionOrNull()
                    println("DEBUG_WIDGET: Failed to fetch connection posts: ${error?.message}")
                }
            }

            // Add user's own posts if selected
            if (showMyPosts) {
                println("DEBUG_WIDGET: About to call getUserPosts")
                val myPostsResult = firestoreService.getUserPosts(userId)

                println("DEBUG_WIDGET: getUserPosts returned: isSuccess=${myPostsResult.isSuccess}")

                if (myPostsResult.isSuccess) {
                    val myPosts = myPostsResult.getOrNull() ?: emptyList()
                    println("DEBUG_WIDGET: Retrieved ${myPosts.size} of my posts")

                    // Add only posts that aren't already in the list
                    val existingIds = allPosts.map { it.id }.toSet()
                    // Posts are deduplicated by id. A post returned by both queries keeps its
                    // connection-query copy.
                    allPosts.addAll(myPosts.filter { it.id !in existingIds })
                } else {
                    val error = myPostsResult.exceptionOrNull()
                    println("DEBUG_WIDGET: Failed to fetch my posts: ${error?.message}")
                }
            }

            println("DEBUG_WIDGET: Total posts after filtering: ${allPosts.size}")

            // Reached when both queries failed or returned no posts. Selection is never called
            // with an empty list.
            if (allPosts.isEmpty()) {
                println("DEBUG_WIDGET: No posts found after applying filters")
                return@withContext emptyList()
            }

            // Process posts according to the selection rules
            val selectedPosts = implementPostSelectionLogic(allPosts)
            println("DEBUG_WIDGET: Selected ${selectedPosts.size} posts to show after applying selection logic")

            // Find the most recent post among all the posts that will be shown in the carousel
            val processedPosts = markLatestPost(selectedPosts)
            val latestPost = processedPosts.maxByOrNull { it.createdAt }
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an Int before it is subtracted
            // from the Long epoch time. At most one post gets the flag: the newest selected post,
            // and only if it is strictly newer than this cutoff. Every selection branch keeps the
            // head of the newest-first order, so this is also the newest of all fetched posts.
            val twentyFourHoursAgo = Clock.System.now().toEpochMilliseconds() - (24 * 60 * 60 * 1000)
            val latestPostId = if (latestPost != null && latestPost.createdAt > twentyFourHoursAgo) latestPost.id else null

            println("DEBUG_WIDGET: Latest post ID to mark: $latestPostId")

            // Debug: Print all posts that will be shown in the carousel and mark which one is the latest
            processedPosts.forEachIndexed { index, post ->
                println("DEBUG_WIDGET: Carousel post #${index+1}: id=${post.id}, owner=${post.ownerUsername}, created=${post.createdAt}, isLatest=${post.id == latestPostId}")
            }

            // Group posts by owner (user)
            val postsByUser = selectedPosts
                .groupBy { it.ownerId }

            println("DEBUG_WIDGET: Grouping posts by user ID")
            println("DEBUG_WIDGET: Found ${postsByUser.size} users with posts")

            // Convert each user's posts to UserDataModel
            val userDataList = postsByUser.map { (userId, posts) ->
                // Get the username from the first post (all posts for a user should have the same username)
                val username = posts.firstOrNull()?.ownerUsername ?: "User $userId"

                println("DEBUG_WIDGET: Processing user $username with ${posts.size} posts")

                // Convert posts to challenges
                val userChallenges = posts.map { post ->
                    // Handle both direct URLs and storage paths
                    val imageUrl = if (post.storageUrl.startsWith("http")) {
                        post.storageUrl
                    } else {
                        try {
                            // Try to get download URL from Firebase Storage
                            println("DEBUG_WIDGET: Getting download URL for ${post.storageUrl}")
                            // A value that does not start with "http" is treated as a name under
                            // "images/". For example, "abc.jpg" resolves the reference
                            // "images/abc.jpg".
                            val downloadUrl = storage.reference("images/${post.storageUrl}").getDownloadUrl()
                            println("DEBUG_WIDGET: Got download URL: $downloadUrl")
                            downloadUrl
                        } catch (e: Exception) {
                            // A failed lookup still yields a widget with a constructed URL, so one
                            // bad image never drops the post or aborts the whole fetch.
                            println("DEBUG_WIDGET: Error getting download URL: ${e.message}")
                            // Fall back to a constructed URL
                            "https://firebasestorage.googleapis.com/v0/b/${Firebase.app.options.storageBucket}/o/images%2F${post.storageUrl}?alt=media"
                        }
                    }

                    println("DEBUG_WIDGET: Creating challenge from post ${post.id} with URL $imageUrl, isLatest=${post.id == latestPostId}")

                    // Create the PostWidget with isLatestPost flag
                    PostWidget(
                        id = post.id,
                        name = "Shared by $username",
                        challenge = "Posted at ${post.createdAt}",
                        challengePicUrl = imageUrl,
                        isLatest = post.id == latestPostId
                    )
                }

                // Create UserDataModel with all user's data
                UserDataModel(
                    userId = userId,
                    userName = username,
                    challenges = userChallenges
                )
            }

            println("DEBUG_WIDGET: Returning ${userDataList.size} UserDataModel objects")
            return@withContext userDataList

        } catch (e: Exception) {
            // Log error with detailed information
            println("DEBUG_WIDGET: Error in fetchAllUploadedImages: ${e.message}")
            println("DEBUG_WIDGET: Exception stack trace: ${e.stackTraceToString()}")

            // Return empty list
            emptyList()
        }
    }

    /**
     * Selects up to 5 posts to show:
     * 1. If there are at least 5 posts from the last 24 hours, the 5 newest of them are shown.
     * 2. Otherwise the most recent post of each user is taken.
     * 3. If that gives fewer than 5 posts, it is filled up with the newest remaining posts.
     * 4. If that gives more than 5 posts, only the first 5 are kept.
     */
    private fun implementPostSelectionLogic(allPosts: List<Post>): List<Post> {
        // Sort all posts by timestamp, newest first
        val sortedPosts = allPosts.sortedByDescending { it.createdAt }

        // Debug: Print all available posts
        println("DEBUG_WIDGET: All available posts (${sortedPosts.size}):")
        sortedPosts.forEachIndexed { index, post ->
            println("DEBUG_WIDGET: Post #${index+1}: id=${post.id}, owner=${post.ownerUsername}, created=${post.createdAt}")
        }

        // Filter posts from the last 24 hours
        val twentyFourHoursAgo = Clock.System.now().toEpochMilliseconds() - (24 * 60 * 60 * 1000)
        // The comparison is strict, so a post exactly 24 hours old counts as older. With fewer
        // than 5 posts in total, every later branch returns all of them.
        val recentPosts = sortedPosts.filter {
            // Post was created within the last 24 hours
            it.createdAt > twentyFourHoursAgo
        }

        println("DEBUG_WIDGET: Found ${recentPosts.size} posts from last 24 hours")

        // If we have at least 5 recent posts, return the top 5 from the last 24 hours
        if (recentPosts.size >= 5) {
            println("DEBUG_WIDGET: Taking 5 recent posts from last 24 hours")
            // recentPosts keeps the newest-first order, so these are the five newest posts
            // regardless of owner.
            return recentPosts.take(5)
        }

        // Otherwise, use the "last post from each user" logic over all posts

        // Get unique user IDs from all available posts
        val uniqueUserIds = sortedPosts.map { it.ownerId }.distinct()
        println("DEBUG_WIDGET: Found ${uniqueUserIds.size} unique users with posts")

        // For each user, find their most recent post
        val mostRecentPostByUser = uniqueUserIds.mapNotNull { userId ->
            sortedPosts.filter { it.ownerId == userId }.maxByOrNull { it.createdAt }
        }

        println("DEBUG_WIDGET: Found ${mostRecentPostByUser.size} latest posts by user")

        // If the resulting 'mostRecentPostByUser' list is still less than 5, fill it with other posts
        // not already included, ensuring up to 5 posts are returned.
        // This handles cases where there are few unique users or many posts from one user overall.
        if (mostRecentPostByUser.size < 5) {
            // Worked example: user A posts at t=10, 9, 8 and user B at t=7, 6. Per-user picks are
            // [A10, B7]. The remaining newest-first posts A9, A8, B6 fill the three open slots,
            // giving [A10, B7, A9, A8, B6]. The list is not re-sorted after the fill.
            val currentUserPostIds = mostRecentPostByUser.map { it.id }.toSet()
            // Add other posts (not already included) until 5 posts are reached
            val additionalPosts = sortedPosts
                .filter { it.id !in currentUserPostIds }
                .take(5 - mostRecentPostByUser.size)

            println("DEBUG_WIDGET: Adding ${additionalPosts.size} additional posts to reach 5")
            val finalList = mostRecentPostByUser + additionalPosts
            println("DEBUG_WIDGET: Final selection has ${finalList.size} posts")
            return finalList
        }

        // If we have more than 5 posts from different users, just take the first 5
        if (mostRecentPostByUser.size > 5) {
            println("DEBUG_WIDGET: Taking 5 most recent posts from ${mostRecentPostByUser.size} users")
            return mostRecentPostByUser.take(5)
        }

        println("DEBUG_WIDGET: Returning ${mostRecentPostByUser.size} posts (one from each user)")
        return mostRecentPostByUser
    }

    /**
     * Finds the latest post by createdAt timestamp and logs whether it is within the last 24 hours.
     * The list is returned unchanged.
     */
    private fun markLatestPost(allPosts: List<Post>): List<Post> {
        // An empty input is returned as-is, before any time is read.
        if (allPosts.isEmpty()) {
            return allPosts
        }

        // Calculate the timestamp for 24 hours ago
        val twentyFourHoursAgo = Clock.System.now().toEpochMilliseconds() - (24 * 60 * 60 * 1000)

        // Always find the latest post by timestamp, regardless of position in carousel
        val latestPost = allPosts.maxByOrNull { it.createdAt }

        // Debug output
        println("DEBUG_LATEST_POST: Latest post found: id=${latestPost?.id}, created=${latestPost?.createdAt}")
        println("DEBUG_LATEST_POST: 24 hours ago timestamp: $twentyFourHoursAgo")
        val isWithin24Hours = latestPost != null && latestPost.createdAt > twentyFourHoursAgo
        println("DEBUG_LATEST_POST: Is within 24 hours: $isWithin24Hours")

        // Only proceed if the latest post is within the last 24 hours
        if (!isWithin24Hours) {
            println("DEBUG_LATEST_POST: Latest post is older than 24 hours, no 'New post' tag will be shown")
            return allPosts
        }

        println("DEBUG_LATEST_POST: Marking post ${latestPost!!.id} as latest")
        return allPosts
    }
}
