package org.elleria.peers.ui.imagePicker

import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.elleria.peers.data.preferences.PreferencesRepository
import org.elleria.peers.data.remote.AuthService
import org.elleria.peers.data.repository.PeersRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.firebase.FirebaseStorageService
import org.elleria.peers.firebase.messaging.NotificationService
import org.elleria.peers.models.Connection
import org.elleria.peers.service.ClipboardManager
import org.elleria.peers.service.SharedImage
import org.elleria.peers.service.SocialMediaSharingUtil

/**
 * ViewModel for managing the Image Picker & Share screen.
 * 
 * Handles:
 * - Camera state management (front/back facing)
 * - Flash mode control (on/off/auto)
 * - Camera permission handling
 * - Image capture and selection
 * - Firebase storage upload with progress tracking
 * - Upload state management (loading, success, error)
 * - Post creation with uploaded images
 * 
 * Manages all the state for both camera capture and gallery image selection,
 * along with the complete upload flow including progress tracking and error handling.
 */
class ImagePickerViewModel(
    private val storageService: FirebaseStorageService,
    private val firestoreService: FirebaseFirestoreService,
    private val authService: AuthService,
    private val clipboardManager: ClipboardManager,
    internal val notificationService: NotificationService,
    private val socialMediaSharingUtil: SocialMediaSharingUtil,
    private val peersRepository: PeersRepository,
    private val preferencesRepository: PreferencesRepository
) : ViewModel() {

    /**
     * Camera facing and flash mode are held as enum ordinals, so reordering the CameraFacing or
     * FlashMode constants changes what these values mean.
     */
    private val _cameraFacing = MutableStateFlow(CameraFacing.BACK.ordinal)
    val cameraFacing: StateFlow<Int> = _cameraFacing.asStateFlow()

    private val _flashMode = MutableStateFlow(FlashMode.OFF.ordinal)
    val flashMode: StateFlow<Int> = _flashMode.asStateFlow()

    private val _cameraPermissionGranted = MutableStateFlow(false)
    val cameraPermissionGranted: StateFlow<Boolean> = _cameraPermissionGranted.asStateFlow()

    private val _capturedImage = MutableStateFlow<ImageBitmap?>(null)
    val capturedImage: StateFlow<ImageBitmap?> = _capturedImage.asStateFlow()

    private val _capturedImageForSharing = MutableStateFlow<ImageBitmap?>(null)
    val capturedImageForSharing: StateFlow<ImageBitmap?> = _capturedImageForSharing.asStateFlow()

    private val _uploadedImageUrl = MutableStateFlow<String?>(null)
    val uploadedImageUrl: StateFlow<String?> = _uploadedImageUrl.asStateFlow()

    // Cache for the friend invite code to avoid regenerating it
    private val _cachedFriendInviteCode = MutableStateFlow<String?>(null)
    val cachedFriendInviteCode: StateFlow<String?> = _cachedFriendInviteCode.asStateFlow()

    private val _isGeneratingInviteCode = MutableStateFlow(false)
    val isGeneratingInviteCode: StateFlow<Boolean> = _isGeneratingInviteCode.asStateFlow()

    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    private val _uploadProgress = MutableStateFlow(0f)
    val uploadProgress: StateFlow<Float> = _uploadProgress.asStateFlow()

    private val _uploadError = MutableStateFlow<String?>(null)
    val uploadError: StateFlow<String?> = _uploadError.asStateFlow()

    private val _uploadSuccess = MutableStateFlow(false)
    val uploadSuccess: StateFlow<Boolean> = _uploadSuccess.asStateFlow()

    private val _postId = MutableStateFlow<String?>(null)
    val postId: StateFlow<String?> = _postId.asStateFlow()

    // Friend sharing state
    private val _userId = MutableStateFlow<String?>(null)
    val userId: StateFlow<String?> = _userId.asStateFlow()

    internal val _username = MutableStateFlow("")
    val username: StateFlow<String> = _username.asStateFlow()

    private val _userConnections = MutableStateFlow<List<Connection>>(emptyList())
    val userConnections: StateFlow<List<Connection>> = _userConnections.asStateFlow()

    internal val _selectedConnectionIds = MutableStateFlow<List<String>>(emptyList())
    val selectedConnectionIds: StateFlow<List<String>> = _selectedConnectionIds.asStateFlow()

    private val _isLoadingConnections = MutableStateFlow(false)
    val isLoadingConnections: StateFlow<Boolean> = _isLoadingConnections.asStateFlow()

    private val _isFriendSelectionLoading = MutableStateFlow(false)
    val isFriendSelectionLoading: StateFlow<Boolean> = _isFriendSelectionLoading.asStateFlow()

    private val _isCaptionFocused = MutableStateFlow(false)
    val isCaptionFocused: StateFlow<Boolean> = _isCaptionFocused.asStateFlow()

    // Progress message flow control
    // Shows max 2 complete end-to-end flows, then stops forever
    private var progressMessageCount = 0

    private val _currentStage = MutableStateFlow(ImagePickerStage.CAPTURE)
    val currentStage: StateFlow<ImagePickerStage> = _currentStage.asStateFlow()

    private val _showFriendSelectionSheet = MutableStateFlow(false)
    val showFriendSelectionSheet: StateFlow<Boolean> = _showFriendSelectionSheet.asStateFlow()

    private val _showSocialSharingSheet = MutableStateFlow(false)
    val showSocialSharingSheet: StateFlow<Boolean> = _showSocialSharingSheet.asStateFlow()

    private val _showPostSharingSheet = MutableStateFlow(false)
    val showPostSharingSheet: StateFlow<Boolean> = _showPostSharingSheet.asStateFlow()

    // Progress message state for header section
    private val _progressMessage = MutableStateFlow<String?>(null)
    val progressMessage: StateFlow<String?> = _progressMessage.asStateFlow()

    // CoroutineScope for async operations
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    
    // Initialize progress message count and load user data
    init {
        coroutineScope.launch {
            // Get current user ID
            _userId.value = getCurrentUserId()
            
            // Load user data (username)
            _userId.value?.let { id ->
                launch {
                    peersRepository.getUserById(id).collect { user ->
                        user?.let {
                            // The username is only replaced for a non-null user; a null emission keeps the
                            // previous value.
                            _username.value = it.userName
                        }
                    }
                }
            }
            
            // The user flow never completes, so it is collected in its own coroutine and the stored
            // count and first progress message are loaded at once.
            progressMessageCount = preferencesRepository.getProgressMessageCount()
            println("DEBUG_PROGRESS: Loaded progress message count: $progressMessageCount")
            updateProgressMessage()
        }
    }

    private val _captionText = MutableStateFlow("")
    val captionText: StateFlow<String> = _captionText.asStateFlow()
    
    // Store the generated invite code for sharing preview
    private val _currentInviteCode = MutableStateFlow<String?>(null)
    val currentInviteCode: StateFlow<String?> = _currentInviteCode.asStateFlow()
    
    /**
     * Generate and store invite code for sharing preview
     */
    suspend fun generateInviteCode(postId: String? = null): String? {
        // Without a user id no code is generated and _currentInviteCode keeps its previous value.
        // The id is read from auth each time, so a code belongs to the account signed in now.
        _userId.value = getCurrentUserId()
        val currentUserId = _userId.value
        if (currentUserId == null) {
            println("DEBUG_INVITE: Cannot generate invite code - userId is null")
            return null
        }
        
        // If no postId provided, use the current postId from state
        val actualPostId = postId ?: _postId.value
        
        println("DEBUG_INVITE: Generating invite code for userId: $currentUserId, postId: $actualPostId")
        
        // A failed Result and a thrown exception both come back as null, so callers can't tell the
        // two apart.
        return try {
            val result = firestoreService.generateAndStoreInviteCode(currentUserId, actualPostId)
            if (result.isSuccess) {
                val code = result.getOrNull()
                println("DEBUG_INVITE: Generated invite code: $code")
                // Only a successful result replaces the stored code, so the sharing preview never
                // shows a code from a failed attempt.
                _currentInviteCode.value = code
                code
            } else {
                println("DEBUG_INVITE: Failed to generate invite code: ${result.exceptionOrNull()?.message}")
                null
            }
        } catch (e: Exception) {
            println("DEBUG_INVITE: Exception generating invite code: ${e.message}")
            null
        }
    }

    /**
     * Generate or reuse the friend invite code.
     * If an invite was already generated, it reuses that instead of creating a new one
     */
    fun generateFriendInvite() {
        println("DEBUG_FRIEND_INVITE: generateFriendInvite() called")
        coroutineScope.launch {
            try {
                // Check if we already have a cached invite code
                val existingCode = _cachedFriendInviteCode.value
                // The cached code is reused until clearCachedFriendInviteCode runs.
                // hideSocialSharingSheet clears _currentInviteCode but not this cache.
                if (existingCode != null) {
                    println("DEBUG_FRIEND_INVITE: Using cached friend invite code: $existingCode")
                    // Reuse the existing invite code directly
                    _currentInviteCode.value = existingCode
                    
                    // Show the social sharing sheet with the cached code
                    showSocialSharingSheet()
                } else {
                    println("DEBUG_FRIEND_INVITE: No cached code found, generating new friend invite code")
                    
                    // Create new invite code only when none exists
                    _isGeneratingInviteCode.value = true
                    try {
                        // A null postId here falls back to _postId, so when a post has been
                        // uploaded the friend invite is tied to that post.
                        val newCode = generateInviteCode(postId = null)
                        if (newCode != null) {
                            println("DEBUG_FRIEND_INVITE: Generated and cached new friend invite code: $newCode")
                            _cachedFriendInviteCode.value = newCode
                            
                            // Show the social sharing sheet with the new code
                            showSocialSharingSheet()
                        } else {
                            println("DEBUG_FRIEND_INVITE: Failed to generate friend invite code")
                        }
                    } finally {
                        // The finally block clears the busy flag on success, on a null code and on
                        // an exception, so the UI can't stay stuck in the generating state.
                        _isGeneratingInviteCode.value = false
                    }
                }
            } catch (e: Exception) {
                println("DEBUG_FRIEND_INVITE: Exception generating friend invite: ${e.message}")
                _isGeneratingInviteCode.value = false
            }
        }
    }

    /**
     * Clear cached friend invite code when the sharing sheet is closed
     * This ensures that a new post will generate a new invite code
     */
    fun clearCachedFriendInviteCode() {
        println("DEBUG_FRIEND_INVITE: Clearing cached friend invite code")
        _cachedFriendInviteCode.value = null
        // This also clears the busy flag, so a generation still running when the sheet closes no
        // longer shows as in progress.
        _isGeneratingInviteCode.value = false
        println("DEBUG_FRIEND_INVITE: Cached friend invite code cleared")
    }
    
    /**
     * Reset image and upload state
     */
    fun resetImage() {
        // This resets image, upload and invite state, but leaves the caption, the selected
        // connections, the user id and the cached friend invite code as they are.
        _capturedImage.value = null
        _capturedImageForSharing.value = null // Clear the sharing image
        _uploadedImageUrl.value = null        // Clear the uploaded image URL
        _uploadError.value = null
        _uploadSuccess.value = false
        _uploadProgress.value = 0f
        _postId.value = null
        _currentInviteCode.value = null   // Clear invite code
        _currentStage.value = ImagePickerStage.CAPTURE
        // Update progress message for new capture
        coroutineScope.launch { updateProgressMessage() }
    }

    /**
     * Hide social sharing sheet
     */
    fun hideSocialSharingSheet() {
        _showSocialSharingSheet.value = false
        _currentInviteCode.value = null // Clear invite code when modal closes
    }

    /**
     * Hide post sharing sheet and reset to capture stage
     */
    fun hidePostSharingSheet() {
        // Hide the post sharing sheet
        _showPostSharingSheet.value = false
        
        // Reset to completed stage and reset image for new capture
        _currentStage.value = ImagePickerStage.COMPLETED
        // resetImage sets the stage to CAPTURE right after COMPLETED, so a collector of
        // currentStage may only ever see CAPTURE.
        _currentInviteCode.value = null // Clear invite code when modal closes
        resetImage() // This will reset to CAPTURE stage for new image
    }

    /**
     * Update the header progress message for the current stage
     */
    internal suspend fun updateProgressMessage() {
        // Check if we've already completed all flows
        if (progressMessageCount >= 2) {
            // Once two full flows have been counted, the header message stays hidden for good. The
            // count comes from preferences in init.
            _progressMessage.value = null
            return
        }
        
        // Determine the appropriate progress message
        val newMessage = when {
            // The branches are checked in order, so without camera permission this message wins
            // even when an image is already set.
            !_cameraPermissionGranted.value -> "Let's begin sharing"
            _cameraPermissionGranted.value && _capturedImage.value == null -> "Choose an image to share"
            _capturedImage.value != null && !_uploadSuccess.value -> "Upload this image"
            _uploadSuccess.value -> "Invite friends to see this image."
            else -> null
        }
        
        // Only update message if it has actually changed
        if (newMessage != null && newMessage != _progressMessage.value) {
            // A null message leaves the current one on screen, and an unchanged message is not set
            // again.
            _progressMessage.value = newMessage
            println("DEBUG_PROGRESS: Updated progress message to: '$newMessage', flow count: $progressMessageCount")
            
            // Check if we've just completed a full end-to-end flow
            if (newMessage == "Invite friends to see this image.") {
                // Increment the count and save it
                preferencesRepository.incrementProgressMessageCount()
                // The in-memory count is kept in step with the persisted one, so the check at the
                // top of this method sees the new value without reloading it.
                progressMessageCount++
                println("DEBUG_PROGRESS: Completed flow #$progressMessageCount - incremented counter")
            }
        }
    }
    

    /**
     * Load user connections for friend selection from Firestore
     */
    fun loadUserConnections() {
        coroutineScope.launch {
            _isLoadingConnections.value = true
            try {
                // With no signed-in user the list is left unchanged, but the loading flag is still
                // cleared in finally.
                val currentUserId = getCurrentUserId()
                if (currentUserId != null) {
                    val result = firestoreService.getUserConnections(currentUserId)
                    if (result.isSuccess) {
                        // A successful result without a value clears the list. A failed result
                        // keeps the previous list.
                        _userConnections.value = result.getOrNull() ?: emptyList()
                    } else {
                        println("Failed to load connections: ${result.exceptionOrNull()?.message}")
                    }
                }
            } catch (e: Exception) {
                println("Error loading connections: ${e.message}")
            } finally {
                _isLoadingConnections.value = false
            }
        }
    }
    
    /**
     * Get current user ID
     */
    private fun getCurrentUserId(): String? {
        return try {
            val auth = Firebase.auth
            auth.currentUser?.uid
        } catch (e: Exception) {
            println("Error getting current user ID: ${e.message}")
            null
        }
    }

    /**
     * Update selected friend connections
     */
    fun updateSelectedConnections(connectionIds: List<String>) {
        // The whole selection is replaced. uploadImage reads it once, when the upload is started.
        _selectedConnectionIds.value = connectionIds
    }

    /**
     * Set caption focus state
     */
    fun setCaptionFocus(isFocused: Boolean) {
        _isCaptionFocused.value = isFocused
    }

    /**
     * Clear caption focus
     */
    fun clearCaptionFocus() {
        _isCaptionFocused.value = false
    }

    /**
     * Toggle camera facing between front and back
     */
    fun toggleCameraFacing() {
        // Any value other than BACK's ordinal switches to BACK.
        _cameraFacing.value = if (_cameraFacing.value == CameraFacing.BACK.ordinal) {
            CameraFacing.FRONT.ordinal
        } else {
            CameraFacing.BACK.ordinal
        }
    }

    /**
     * Toggle flash mode (cycles through OFF -> ON -> AUTO -> OFF)
     */
    fun toggleFlashMode() {
        // The cycle is OFF to ON to AUTO to OFF. An unrecognised value goes back to OFF.
        _flashMode.value = when (_flashMode.value) {
            FlashMode.OFF.ordinal -> FlashMode.ON.ordinal
            FlashMode.ON.ordinal -> FlashMode.AUTO.ordinal
            FlashMode.AUTO.ordinal -> FlashMode.OFF.ordinal
            else -> FlashMode.OFF.ordinal
        }
    }

    /**
     * Update caption text
     */
    fun updateCaptionText(text: String) {
        _captionText.value = text
    }

    /**
     * Get current caption text
     */
    fun getCaptionText(): String {
        return _captionText.value
    }

    /**
     * Set camera permission granted state
     */
    fun setCameraPermissionGranted(granted: Boolean) {
        _cameraPermissionGranted.value = granted
        // Update progress message after permission change
        coroutineScope.launch { updateProgressMessage() }
    }

    /**
     * Check camera permission status
     */
    fun checkCameraPermission(onResult: (Boolean) -> Unit) {
        // Platform-level check, not this member
        org.elleria.peers.ui.imagePicker.checkCameraPermission { granted ->
            _cameraPermissionGranted.value = granted
            // Update progress message after permission check
            coroutineScope.launch { updateProgressMessage() }
            // The progress update is launched on the main scope, so it may run after this callback
            // returns.
            onResult(granted)
        }
    }

    /**
     * Request camera permission
     */
    fun requestCameraPermission(onResult: (Boolean) -> Unit) {
        // Platform-level request, not this member
        org.elleria.peers.ui.imagePicker.requestCameraPermission { granted ->
            _cameraPermissionGranted.value = granted
            // Update progress message after permission request
            coroutineScope.launch { updateProgressMessage() }
            onResult(granted)
        }
    }

    /**
     * Set captured image
     */
    fun setImage(imageBitmap: ImageBitmap?) {
        // A null image clears the capture but keeps the upload error, success flag and post id.
        // Only a new non-null image resets them.
        _capturedImage.value = imageBitmap
        if (imageBitmap != null) {
            // Reset upload states when new image is selected
            _uploadError.value = null
            _uploadSuccess.value = false
            _postId.value = null
        }
        // Update progress message after image is set
        coroutineScope.launch { updateProgressMessage() }
    }

    /**
     * Process a shared or captured image
     */
    fun processSharedImage(sharedImage: SharedImage?) {
        // A null shared image is ignored. If conversion fails, the error is only logged and the
        // previous image stays.
        sharedImage?.let { shared ->
            try {
                // Convert Bitmap to ImageBitmap
                val imageBitmap = getPlatformImageBitmap(shared.bitmap)
                // Unlike setImage, this does not reset the upload error, success flag or post id.
                _capturedImage.value = imageBitmap
                // Update progress message after shared image processing
                coroutineScope.launch { updateProgressMessage() }
            } catch (e: Exception) {
                println("Error converting image: ${e.message}")
            }
        }
    }


    /**
     * Show friend selection bottom sheet, clearing caption focus first
     */
    fun showFriendSelectionSheet() {
        // Caption focus is cleared before the sheet opens, so the caption field is no longer
        // marked focused while friends are chosen.
        clearCaptionFocus()
        _currentStage.value = ImagePickerStage.FRIEND_SELECTION
        _showFriendSelectionSheet.value = true
    }

    /**
     * Hide friend selection bottom sheet and reset to capture stage
     */
    fun hideFriendSelectionSheet() {
        _showFriendSelectionSheet.value = false
        // Hiding the sheet goes back to CAPTURE but keeps the captured image and caption.
        _currentStage.value = ImagePickerStage.CAPTURE
        _isFriendSelectionLoading.value = false
    }

    /**
     * Show social sharing bottom sheet
     */
    fun showSocialSharingSheet() {
        _currentStage.value = ImagePickerStage.SOCIAL_SHARING
        _showSocialSharingSheet.value = true
    }

    /**
     * Show post sharing bottom sheet
     */
    fun showPostSharingSheet() {
        _currentStage.value = ImagePickerStage.POST_SHARING
        _showPostSharingSheet.value = true
    }

    /**
     * Upload image to Firebase Storage and create a post
     */
    fun uploadImage(captionText: String = "") {
        // With no captured image this returns silently and sets no error.
        val image = _capturedImage.value ?: return
        val selectedFriends = _selectedConnectionIds.value
        
        println("DEBUG: Starting upload with ${selectedFriends.size} selected connections and caption: '$captionText'")
        
        // Check if we have selected connections
        if (selectedFriends.isEmpty()) {
            // An empty selection is rejected before any coroutine starts, so the stage and upload
            // flags stay as they were.
            _uploadError.value = "Please select at least one connection to share with"
            println("DEBUG: Upload aborted - no connections selected")
            return
        }

        // Show processing state on the friend selection sheet immediately
        _isFriendSelectionLoading.value = true

        // The friend-selection loading flag is set before this launch so the sheet shows
        // processing at once. The rest of the state changes when the coroutine runs.
        coroutineScope.launch {
            // Show processing state
            _currentStage.value = ImagePickerStage.UPLOADING
            _isUploading.value = true
            _uploadProgress.value = 0f
            _uploadError.value = null
            _uploadSuccess.value = false

            try {
                // Convert image to ByteArray
                println("DEBUG: Converting image to bytes")
                val imageBytes = getImageBytes(image)
                
                // Generate unique file path
                val imagePath = generateImagePath()
                
                // Update progress
                _uploadProgress.value = 0.1f
                
                // Upload to Firebase Storage with caption
                println("DEBUG: Starting image upload to path: $imagePath with caption: '$captionText'")
                val uploadResult = storageService.uploadImage(imageBytes, imagePath, captionText)
                
                // Every early return goes through handleUploadError, which puts the stage back to
                // CAPTURE and zeroes the progress.
                uploadResult.exceptionOrNull()?.let { error ->
                    handleUploadError(error.message ?: "Upload failed")
                    return@launch
                }
                
                // This is reached only when the upload result holds no exception.
                val imageUrl = uploadResult.getOrNull()
                println("DEBUG: Upload successful, URL: $imageUrl, caption: '$captionText'")
                
                // Store both the URL and the original image for sharing
                _capturedImageForSharing.value = image
                _uploadedImageUrl.value = imageUrl
                
                // Get current user
                val currentUserId = getCurrentUserId()
                println("DEBUG: Current user ID: $currentUserId")
                
                if (currentUserId == null) {
                    handleUploadError("User not authenticated. Please log in again.")
                    return@launch
                }
                
                // Store the userId for later invite generation
                _userId.value = currentUserId
                // The user id is refreshed from auth here, so an invite generated later uses the
                // account that made this upload.
                println("DEBUG_INVITE: Stored userId: $currentUserId for invite generation")
                
                // Wait for backend to process and create the post
                // The Firebase function creates posts on upload, so we need to wait and fetch the created post
                delay(1500) // Wait 1.5 seconds for backend processing
                
                // Fetch the created post from Firestore
                val userPostsResult = firestoreService.getUserPosts(currentUserId)
                if (!userPostsResult.isSuccess) {
                    handleUploadError("Failed to retrieve posts. Please try again.")
                    return@launch
                }
                
                val userPosts = userPostsResult.getOrNull() ?: emptyList()
                // Posts with an empty id are dropped because _postId and the share call need a
                // real document id.
                val validPosts = userPosts.filter { it.id.isNotEmpty() }
                // Newest post first
                val sortedPosts = validPosts.sortedByDescending { it.createdAt }
                
                if (sortedPosts.isEmpty()) {
                    handleUploadError("Post was not created properly. Please try again.")
                    return@launch
                }
                
                // The newest post by createdAt is taken as the one just uploaded. This assumes the
                // backend has created it during the 1.5 second wait above.
                val actualPost = sortedPosts.first()
                _postId.value = actualPost.id
                println("DEBUG_INVITE: Stored postId: ${actualPost.id} for invite generation, caption: '${actualPost.caption}'")
                
                // Share the post with selected connections
                val shareResult = firestoreService.sharePostWithConnections(actualPost, selectedFriends)
                if (shareResult.isSuccess) {
                    val connectionList = shareResult.getOrNull() ?: emptyList()
                    println("DEBUG: Post shared successfully with caption: '${actualPost.caption}'")
                    
                    // Update UI state - hide processing, show progress sheet
                    _isUploading.value = false
                    // The success flags are set before updateProgressMessage because the message
                    // is chosen from _uploadSuccess.
                    _uploadSuccess.value = true
                    _uploadProgress.value = 1.0f
                    
                    // Update progress message after successful upload
                    updateProgressMessage()
                    
                    
                    // Create notifications for each connection using NotificationService
                    // This runs in the background while the UI progresses
                    // The shared instance is cleared with each page that held it, which ends its
                    // viewModelScope, so this runs on the view model's own scope.
                    coroutineScope.launch {
                        try {
                            // Notification failures are only logged and never change the upload's
                            // success state.
                            sendPostSharedNotifications(actualPost, connectionList)
                        } catch (e: Exception) {
                            println("Warning: Failed to create notifications: ${e.message}")
                        }
                    }
                    
                    // Hide friend selection modal and show progress sheet
                    _showFriendSelectionSheet.value = false
                    _isFriendSelectionLoading.value = false
                    // The friend-selection sheet is closed before the post sharing sheet opens,
                    // and the stage moves to POST_SHARING.
                    showPostSharingSheet()
                } else {
                    println("DEBUG: Failed to share post: ${shareResult.exceptionOrNull()?.message}")
                    // If sharing fails, the image is already uploaded and _postId is set, but the
                    // stage still goes back to CAPTURE.
                    handleUploadError(shareResult.exceptionOrNull()?.message ?: "Failed to share post")
                }
                
            } catch (error: Exception) {
                // Failures in image conversion, upload, fetching posts or sharing all end here
                // with the same error handling.
                handleUploadError(error.message ?: "Upload failed")
            }
        }
    }

    /**
     * Upload image without friend selection
     * Used when user has no connections
     */
    private fun uploadImageDirectly(captionText: String = "") {
        // This path needs no selected connections. The post is created but not shared with anyone.
        val image = _capturedImage.value ?: return
        
        println("DEBUG: Starting direct upload (no friends) with caption: '$captionText'")

        // Don't show processing modal for direct upload (no friends case)
        // Go directly to post sharing sheet when upload completes

        coroutineScope.launch {
            // Show processing state
            _currentStage.value = ImagePickerStage.UPLOADING
            _isUploading.value = true
            _uploadProgress.value = 0f
            _uploadError.value = null
            _uploadSuccess.value = false

            try {
                // Convert image to ByteArray
                println("DEBUG: Converting image to bytes")
                val imageBytes = getImageBytes(image)
                
                // Generate unique file path
                val imagePath = generateImagePath()
                
                // Update progress
                _uploadProgress.value = 0.1f
                
                // Upload to Firebase Storage with caption
                println("DEBUG: Starting direct image upload to path: $imagePath with caption: '$captionText'")
                val uploadResult = storageService.uploadImage(imageBytes, imagePath, captionText)
                
                uploadResult.exceptionOrNull()?.let { error ->
                    handleUploadError(error.message ?: "Upload failed")
                    return@launch
                }
                
                val imageUrl = uploadResult.getOrNull()
                println("DEBUG: Direct upload successful, URL: $imageUrl, caption: '$captionText'")
                
                // Store both the URL and the original image for sharing
                _capturedImageForSharing.value = image
                _uploadedImageUrl.value = imageUrl
                
                // Get current user
                val currentUserId = getCurrentUserId()
                
                if (currentUserId == null) {
                    handleUploadError("User not authenticated. Please log in again.")
                    return@launch
                }
                
                // Store the userId for later invite generation
                _userId.value = currentUserId
                println("DEBUG_INVITE: Stored userId: $currentUserId for invite generation")
                
                // Wait for backend to process and create the post
                // The Firebase function creates posts on upload, so we need to wait and fetch the created post
                delay(1500) // Wait 1.5 seconds for backend processing
                
                // Fetch the created post from Firestore
                val userPostsResult = firestoreService.getUserPosts(currentUserId)
                if (!userPostsResult.isSuccess) {
                    handleUploadError("Failed to retrieve posts. Please try again.")
                    return@launch
                }
                
                val userPosts = userPostsResult.getOrNull() ?: emptyList()
                val validPosts = userPosts.filter { it.id.isNotEmpty() }
                // Newest post first
                val sortedPosts = validPosts.sortedByDescending { it.createdAt }
                
                if (sortedPosts.isEmpty()) {
                    handleUploadError("Post was not created properly. Please try again.")
                    return@launch
                }
                
                val actualPost = sortedPosts.first()
                _postId.value = actualPost.id
                println("DEBUG_INVITE: Stored postId: ${actualPost.id} for invite generation, caption: '${actualPost.caption}'")
                
                // Note: No connections to share with, but still show the post as uploaded
                // The post is now available for sharing via the sharing sheet
                
                // Update UI state - hide processing, show post sharing sheet directly
                _isUploading.value = false
                // This mirrors uploadImage's success handling without the share and notification
                // steps.
                _uploadSuccess.value = true
                _uploadProgress.value = 1.0f
                
                // Update progress message after successful direct upload
                updateProgressMessage()
                
                // Show post sharing sheet directly (no friend selection modal to hide)
                showPostSharingSheet()
                
            } catch (error: Exception) {
                handleUploadError(error.message ?: "Upload failed")
            }
        }
    }

    /**
     * Capture photo using camera
     */
    fun capturePic(
        onImageCaptured: (SharedImage) -> Unit,
        onError: (String) -> Unit
    ) {
        // The image is stored in this ViewModel before the caller's callback runs, so the callback
        // sees capturedImage already set.
        capturePhoto(
            onImageCaptured = { sharedImage ->
                processSharedImage(sharedImage)
                onImageCaptured(sharedImage)
            },
            onError = onError
        )
    }

    /**
     * Copy text to clipboard
     */
    fun copyToClipboard(text: String) {
        // The clipboard entry is always labelled "App Content".
        clipboardManager.copyToClipboard(text, "App Content")
    }

    /**
     * Share to WhatsApp
     */
    fun shareToWhatsApp(message: String) {
        socialMediaSharingUtil.shareToWhatsApp(message)
    }

    /**
     * Share to Facebook
     */
    fun shareToFacebook(message: String) {
        socialMediaSharingUtil.shareToFacebook(message)
    }

    /**
     * Share to Instagram
     */
    fun shareToInstagram(message: String) {
        socialMediaSharingUtil.shareToInstagram(message)
    }

    /**
     * Share to Snapchat
     */
    fun shareToSnapchat(message: String) {
        socialMediaSharingUtil.shareToSnapchat(message)
    }

    /**
     * Handle send button action - either upload directly or show friend selection
     */
    fun handleSendAction(captionText: String = "") {
        // This depends on the last loaded connections. Until loadUserConnections succeeds with a
        // non-empty list, sending takes the direct upload path.
        if (_userConnections.value.isEmpty()) {
            // No connections, upload directly
            uploadImageDirectly(captionText)
        } else {
            // Show friend selection sheet
            showFriendSelectionSheet()
        }
    }

    /**
     * Handle upload error
     */
    private fun handleUploadError(errorMessage: String) {
        println("DEBUG: Upload error: $errorMessage")
        // The captured image is kept so the user can retry. The progress goes back to 0 and the
        // stage to CAPTURE.
        _isUploading.value = false
        _isFriendSelectionLoading.value = false
        _uploadError.value = errorMessage
        _uploadProgress.value = 0f
        _currentStage.value = ImagePickerStage.CAPTURE
    }
}
