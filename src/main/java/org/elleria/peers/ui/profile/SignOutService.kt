package org.elleria.peers.ui.profile

import org.elleria.peers.data.preferences.PreferencesRepository
import org.elleria.peers.data.remote.AuthService
import org.elleria.peers.data.repository.PeersRepository
import org.elleria.peers.service.ImageUrlResolver
import org.elleria.peers.ui.imagePicker.ImagePickerViewModel
import org.elleria.peers.widgets.WidgetManagerInterface

/**
 * Unified sign-out service that clears all user data
 */
class SignOutService(
    private val authService: AuthService,
    private val peersRepository: PeersRepository,
    private val preferencesRepository: PreferencesRepository,
    private val widgetManager: WidgetManagerInterface,
    private val imagePickerViewModel: ImagePickerViewModel,
) {
    /**
     * Complete sign-out process that clears all data sources
     */
    suspend fun signOut(): Result<Unit> {
        // The steps run in order and the first exception skips the later clearing steps, leaving data
        // partly cleared and returning failure; auth sign-out is still attempted.
        return try {
            println("DEBUG_SIGNOUT: Starting complete sign-out process")

            // 1. Clear widget data
            println("DEBUG_SIGNOUT: Clearing widget data...")
            widgetManager.clearAllWidgetDataAndUpdate()

            println("DEBUG_SIGNOUT: Clearing ImageUrl data")
            // The ImageUrlResolver cache is held on the object, not on this instance, so it lasts
            // across users unless cleared here.
            ImageUrlResolver.clearCache()

            // 2. Clear in-memory peer data from repository
            println("DEBUG_SIGNOUT: Clearing repository data...")
            peersRepository.clearAllUserData()
            
            // 3. Clear cached friend invite code from image picker
            println("DEBUG_SIGNOUT: Clearing cached friend invite code...")
            imagePickerViewModel.clearCachedFriendInviteCode()

            // 4. Clear preferences data
            println("DEBUG_SIGNOUT: Clearing preferences...")
            preferencesRepository.clearAllUserData()

            // 5. Sign out from Firebase Auth last
            println("DEBUG_SIGNOUT: Signing out from Firebase...")
            // This runs last; if an earlier clearing step fails, auth sign-out is attempted in the
            // error path instead.
            authService.signOut()

            println("DEBUG_SIGNOUT: Sign-out completed successfully")
            Result.success(Unit)
        } catch (e: Exception) {
            println("DEBUG_SIGNOUT: Error during sign-out: ${e.message}")
            runCatching { authService.signOut() }
            // The error is returned, not rethrown, so callers must check isSuccess.
            Result.failure(e)
        }
    }
}
