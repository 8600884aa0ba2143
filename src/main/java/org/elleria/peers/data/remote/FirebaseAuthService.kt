/*
 * Connects Firebase Authentication, through the GitLive multiplatform SDK, to the app's
 * AuthService and keeps the matching Firestore records in step through FirebaseFirestoreService.
 * Sign-in and account creation turn Firebase users into User values, and may also create or read a
 * FirestoreUser profile. For Google sign-ins whose profile has no username, a name is built from
 * the display name. The generator tries a short base name, then numbered variations, then a random
 * "userNNNN" name, checking each against username documents, and then claims the result with
 * setUsername. setUsername works on auth.currentUser, so it only succeeds after a sign-in has
 * finished. It writes the username document before it updates the profile.
 */
package org.elleria.peers.data.remote

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.FirebaseAuth
import dev.gitlive.firebase.auth.GoogleAuthProvider
import dev.gitlive.firebase.auth.auth

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock

import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.AuthCredentials
import org.elleria.peers.models.AuthResult
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.models.ResetPasswordResult
import org.elleria.peers.models.User
import org.elleria.peers.models.UsernameAvailabilityResult
import org.elleria.peers.models.UsernameDocument
import org.elleria.peers.models.UsernameResult

/**
 * Holds no state of its own beyond the shared Firebase auth handle, so each method reads
 * auth.currentUser again when it is called.
 */
class FirebaseAuthService(
    private val firestoreService: FirebaseFirestoreService
) : AuthService {
    /**
     * Firebase.auth is the default app's auth instance, and every method uses it, so currentUser
     * reflects the most recent sign-in or sign-out by any path.
     */
    private val auth: FirebaseAuth = Firebase.auth

    /**
     * Emits on every auth-state change and maps a signed-out emission to null; photoUrl is not
     * passed here, so it takes the User default.
     */
    override fun currentUser(): Flow<User?> = auth.authStateChanged.map { firebaseUser ->
        firebaseUser?.let {
            User(
                uid = it.uid,
                email = it.email,
                isEmailVerified = it.isEmailVerified,
                displayName = it.displayName,
            )
        }
    }

    /**
     * Reads the synchronous snapshot, which can be false before a persisted session is restored;
     * awaitFirstAuthenticatedUser waits for the first emission instead.
     */
    override fun isUserSignedIn(): Boolean = auth.currentUser != null

    /**
     * Returns null when the user is signed out, when the wait times out and when an exception
     * occurs, so callers cannot tell these cases apart.
     */
    override suspend fun awaitFirstAuthenticatedUser(): User? {
        println("DEBUG_AUTH_SERVICE: Awaiting first auth state from Firebase...")
        try {
            // Suspend until first auth state is emitted, with a timeout for safety
            val firebaseUser = withTimeoutOrNull(5000) { // 5 second timeout
                // first() takes only the initial emission and then stops collecting; if none
                // arrives within 5000 ms, withTimeoutOrNull yields null and the code treats that
                // as signed out.
                auth.authStateChanged.first()
            }
            println("DEBUG_AUTH_SERVICE: Auth state restored. User is ${if (firebaseUser != null) "signed in" else "signed out"}")
            if (firebaseUser != null) {
                println("DEBUG_AUTH_SERVICE: User found: ${firebaseUser.uid}")
                return User(
                    uid = firebaseUser.uid,
                    email = firebaseUser.email,
                    isEmailVerified = firebaseUser.isEmailVerified,
                    displayName = firebaseUser.displayName,
                )
            }
            println("DEBUG_AUTH_SERVICE: No authenticated user found")
            return null
        } catch (e: Exception) {
            println("DEBUG_AUTH_SERVICE: Exception during auth state restoration: ${e.message}")
            return null
        }
    }

    /**
     * A profile counts as complete only when the Firestore profile has a non-empty userName; a
     * missing user, a failed read, a missing document and an exception all give false.
     */
    override suspend fun hasCompletedProfile(): Boolean {
        println("DEBUG_AUTH_SERVICE: hasCompletedProfile() called")
        
        val currentUserUid = auth.currentUser?.uid
        if (currentUserUid == null) {
            println("DEBUG_AUTH_SERVICE: No current user, returning false")
            return false
        }
        
        println("DEBUG_AUTH_SERVICE: Checking profile completion for user: $currentUserUid")
        
        return try {
            // Get user data from Firestore
            val result = firestoreService.getUserById(currentUserUid)
            println("DEBUG_AUTH_SERVICE: getUserById result success: ${result.isSuccess}")
            
            if (result.isSuccess) {
                val firestoreUser = result.getOrNull()
                // A null firestoreUser makes the safe call null, isNullOrEmpty is then true, and
                // the result is false; a userName of " " counts as complete here because it is not
                // empty.
                val hasUsername = !firestoreUser?.userName.isNullOrEmpty()
                
                println("DEBUG_AUTH_SERVICE: Firestore user found: ${firestoreUser != null}")
                println("DEBUG_AUTH_SERVICE: Username: '${firestoreUser?.userName}'")
                println("DEBUG_AUTH_SERVICE: Has completed profile: $hasUsername")
                
                hasUsername
            } else {
                println("DEBUG_AUTH_SERVICE: Failed to get user from Firestore: ${result.exceptionOrNull()?.message ?: "Unknown error"}")
                false
            }
        } catch (e: Exception) {
            println("DEBUG_AUTH_SERVICE: Exception in hasCompletedProfile: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    private suspend fun generateUniqueUsernameFromGoogleName(googleDisplayName: String?): String {
        println("DEBUG_AUTO_USERNAME: Generating username from Google name: '$googleDisplayName'")

        // With a null or blank display name, the name-based attempts are skipped and a "userNNNN"
        // name is tried directly.
        if (googleDisplayName.isNullOrBlank()) {
            return generateFallbackUsername()
        }

        // Clean the Google display name: remove spaces, lowercase, max 8 chars
        val cleanName = sanitizeDisplayName(googleDisplayName)
        println("DEBUG_AUTO_USERNAME: Sanitized name: '$cleanName'")
        // Sanitizing can leave nothing, for example "!!!" becomes "___", then "_", then "" after
        // trimming, and that case goes straight to the random fallback.
        if (cleanName.isEmpty()) {
            return generateFallbackUsername()
        }

        // Names shorter than 3 characters skip the base attempt. For example "Jo" sanitizes to
        // "jo" and the first try is "jo_01". "John Smith" becomes "john_smi", tries "john_s", and
        // if that is taken moves on to "john_01".
        if (cleanName.length >= 3) {
            // Try base name first (up to 6 characters to leave room for suffix)
            val baseUsername = cleanName.take(6)

            // checkUsernameAvailability reports errors as Unavailable, so if Firestore fails,
            // every attempt looks taken and the chain ends in the fallback.
            if (checkUsernameAvailability(baseUsername) is UsernameAvailabilityResult.Available) {
                println("DEBUG_AUTO_USERNAME: Base username '$baseUsername' is available")
                return baseUsername
            }
        }

        // If base is taken, add numbers and increment until we find available one
        return generateUniqueVariation(cleanName.take(4)) // Use 4 chars for base with room for numbers
    }

    /**
     * For example "Mary-Jane O'Neil" lowercases, turns "-", " " and "'" into underscores to give
     * "mary_jane_o_neil", and is cut to "mary_jan". Because take(8) runs after trim, a cut name
     * can still end in "_", as "abcdefg hij" gives "abcdefg_".
     */
    private fun sanitizeDisplayName(displayName: String): String {
        return displayName
            .lowercase()
            .replace(Regex("[^a-z0-9]"), "_") // Replace any non-alphanumeric with underscore
            .replace(Regex("_+"), "_") // Remove multiple underscores
            .trim('_') // Remove leading/trailing underscores
            .take(8) // Hard limit to 8 characters
    }

    /**
     * Makes up to 99 sequential availability checks, each a Firestore read. padStart gives "_01"
     * through "_99", so a 4-character base yields names of at most 7 characters.
     */
    private suspend fun generateUniqueVariation(baseUsername: String): String {
        // Try numbered variations: name_01, name_02, etc.
        for (i in 1..99) {
            val variation = "${baseUsername}_${i.toString().padStart(2, '0')}"
            println("DEBUG_AUTO_USERNAME: Trying variation: '$variation'")

            if (checkUsernameAvailability(variation) is UsernameAvailabilityResult.Available) {
                println("DEBUG_AUTO_USERNAME: Found available variation: '$variation'")
                return variation
            }
        }

        // If all numbered variations are taken, use fallback
        return generateFallbackUsername()
    }

    /**
     * random() picks from 1000 to 9999 inclusive, so the first candidate is always "user" plus
     * four digits.
     */
    private suspend fun generateFallbackUsername(): String {
        // Generate random suffix as last resort
        val randomSuffix = (1000..9999).random()
        val fallback = "user$randomSuffix"

        println("DEBUG_AUTO_USERNAME: Using fallback username: '$fallback'")

        // Double-check this rare case is actually available
        val availability = checkUsernameAvailability(fallback)
        if (availability is UsernameAvailabilityResult.Available) {
            return fallback
        }

        // Ultra-fallback using timestamp
        val timestamp = Clock.System.now().toEpochMilliseconds().toString().takeLast(4)
        return "user$timestamp"
    }

    /**
     * Touches only Firebase Auth and no Firestore data. Firebase errors such as a wrong password
     * are caught and returned as Error, and a result with no user is an Error too.
     */
    override suspend fun signInWithEmailAndPassword(credentials: AuthCredentials): AuthResult {
        return try {
            val result = auth.signInWithEmailAndPassword(credentials.email, credentials.password)
            val firebaseUser = result.user
            if (firebaseUser != null) {
                val user = User(
                    uid = firebaseUser.uid,
                    email = firebaseUser.email,
                    isEmailVerified = firebaseUser.isEmailVerified,
                    displayName = firebaseUser.displayName
                )
                AuthResult.Success(user)
            } else {
                AuthResult.Error(Exception("Authentication failed"))
            }
        } catch (e: Exception) {
            AuthResult.Error(e)
        }
    }

    /**
     * Creates the Auth account first, then a minimal Firestore profile with no username. A failed
     * Firestore write is only logged, and the method still returns NewUserSuccess.
     */
    override suspend fun createUserWithEmailAndPassword(credentials: AuthCredentials): AuthResult {
        return try {
            val result = auth.createUserWithEmailAndPassword(credentials.email, credentials.password)
            val firebaseUser = result.user
            if (firebaseUser != null) {
                val user = User(
                    uid = firebaseUser.uid,
                    email = firebaseUser.email,
                    isEmailVerified = firebaseUser.isEmailVerified,
                    displayName = firebaseUser.displayName
                )

                val firestoreUser = FirestoreUser(
                    uid = firebaseUser.uid,
                    email = firebaseUser.email ?: "",
                    createdAt = Clock.System.now().toEpochMilliseconds()
                )

                val createResult = firestoreService.createUser(firestoreUser)
                if (createResult.isFailure) {
                    println("Warning: User created in Auth but failed to create in Firestore: ${createResult.exceptionOrNull()?.message}")
                }

                // NewUserSuccess tells the caller that the profile has no username yet.
                AuthResult.NewUserSuccess(user)
            } else {
                AuthResult.Error(Exception("User creation failed"))
            }
        } catch (e: Exception) {
            AuthResult.Error(e)
        }
    }

    override suspend fun sendPasswordResetEmail(email: String): ResetPasswordResult {
        return try {
            // Any exception from Firebase, such as an unknown address or a malformed one, becomes
            // ResetPasswordResult.Error.
            auth.sendPasswordResetEmail(email)
            ResetPasswordResult.Success
        } catch (e: Exception) {
            ResetPasswordResult.Error(e)
        }
    }

    /**
     * Unlike the other operations, this one has no try/catch, so an exception from auth.signOut
     * reaches the caller.
     */
    override suspend fun signOut() {
        println("DEBUG_AUTH_SERVICE: Signing out from Firebase Auth...")
        auth.signOut()
        println("DEBUG_AUTH_SERVICE: Firebase Auth sign-out completed")
    }

    // === GOOGLE SIGN-IN SUPPORT ===
    override suspend fun signInWithGoogle(idToken: String): AuthResult {
        // Signs in with a Google ID token and then makes sure the Firestore profile has a
        // username, generating one when needed. Auth failures return Error. If username setup
        // fails, it returns NewUserSuccess so that the caller asks for a name.
        println("DEBUG_AUTH_SERVICE: signInWithGoogle() called")
        return try {
            // Only the ID token is used; the access-token argument is passed as null.
            val credential = GoogleAuthProvider.credential(idToken, null)
            println("DEBUG_AUTH_SERVICE: Created Google credential")

            val result = auth.signInWithCredential(credential)
            println("DEBUG_AUTH_SERVICE: signInWithCredential completed")

            val firebaseUser = result.user

            if (firebaseUser != null) {
                println("DEBUG_AUTH_SERVICE: Firebase user obtained: ${firebaseUser.uid}")
                val user = User(
                    uid = firebaseUser.uid,
                    email = firebaseUser.email,
                    isEmailVerified = firebaseUser.isEmailVerified,
                    displayName = firebaseUser.displayName,
                    photoUrl = firebaseUser.photoURL?.toString()
                )

                // Check if this is a new user
                val isNewUser = result.additionalUserInfo?.isNewUser ?: false
                // When additionalUserInfo is absent, isNewUser defaults to false, and the
                // existing-user branch still checks the profile for a username.
                println("DEBUG_AUTH_SERVICE: isNewUser: $isNewUser for user: ${firebaseUser.uid}")
                println("DEBUG_AUTH_SERVICE: user displayName: ${firebaseUser.displayName}")

                if (isNewUser) {
                    println("DEBUG_AUTH_SERVICE: New Google user detected, auto-generating username...")
                    // Auto-generate username for new Google users
                    val generatedUsername = generateUniqueUsernameFromGoogleName(firebaseUser.displayName)

                    // The profile is written with the generated name already in userName. If
                    // setUsername later fails, the profile keeps that name even though no username
                    // document claims it.
                    val firestoreUser = FirestoreUser(
                        uid = firebaseUser.uid,
                        userName = generatedUsername,
                        email = firebaseUser.email ?: "",
                        profilePicUrl = firebaseUser.photoURL?.toString() ?: "",
                        createdAt = Clock.System.now().toEpochMilliseconds(),
                        lastActive = Clock.System.now().toEpochMilliseconds()
                    )

                    // Create the new user in Firestore
                    try {
                        val createResult = firestoreService.createUser(firestoreUser)
                        // setUsername reads the user document and copies it, so it must run after
                        // createUser; if that write failed, setUsername is skipped and the caller
                        // gets NewUserSuccess, which prompts for a username.
                        val usernameResult = if (createResult.isSuccess) setUsername(generatedUsername) else null

                        // Returns Success only when the profile write and the username claim both
                        // succeed; any other outcome leads to a username prompt.
                        if (createResult.isSuccess && usernameResult is UsernameResult.Success) {
                            println("DEBUG_AUTH_SERVICE: \u2705 New user created with auto-generated username: '$generatedUsername'")
                            AuthResult.Success(user)
                        } else {
                            println("DEBUG_AUTH_SERVICE: \u274c Failed to create new user or set username")
                            AuthResult.NewUserSuccess(user) // Fall back to prompting for username
                        }
                    } catch (e: Exception) {
                        println("DEBUG_AUTH_SERVICE: Exception creating new user: ${e.message}")
                        AuthResult.NewUserSuccess(user) // Fall back to prompting for username
                    }
                } else {
                    println("DEBUG_AUTH_SERVICE: Existing Google user detected")
                    // Stays false unless setting a generated username fails, so an existing user
                    // normally gets Success.
                    var needsUsername = false
                    // Even for existing users, check if they have a username
                    val existingUserResult = firestoreService.getUserById(firebaseUser.uid)
                    // If reading the profile fails, this whole check is skipped and the method
                    // returns Success without checking the username.
                    if (existingUserResult.isSuccess) {
                        val existingUser = existingUserResult.getOrNull()
                        // A missing profile document also skips generation and ends in Success.
                        // Here a whitespace-only name counts as missing, because isBlank is used
                        // rather than isEmpty.
                        if (existingUser != null && existingUser.userName.isBlank()) {
                            println("DEBUG_AUTH_SERVICE: Existing user has no username, auto-generating...")
                            // Uses the same generator as the new-user path. setUsername runs its
                            // own availability check again, so a name claimed in between is
                            // rejected there.
                            val generatedUsername = generateUniqueUsernameFromGoogleName(firebaseUser.displayName)
                            // If the username cannot be set, NewUserSuccess is returned so the
                            // caller prompts for one.
                            val usernameResult = setUsername(generatedUsername)
                            if (usernameResult is UsernameResult.Success) {
                                println("DEBUG_AUTH_SERVICE: \u2705 Auto-generated username '$generatedUsername' for existing user")
                            } else {
                                println("DEBUG_AUTH_SERVICE: \u26a0\ufe0f Failed to set auto-generated username for existing user")
                                needsUsername = true
                            }
                        } else {
                            println("DEBUG_AUTH_SERVICE: Existing user already has username: '${existingUser?.userName}'")
                        }
                    }
                    println("DEBUG_AUTH_SERVICE: Returning ${if (needsUsername) "NewUserSuccess" else "Success"} for existing Google user: ${firebaseUser.uid}")
                    if (needsUsername) AuthResult.NewUserSuccess(user) else AuthResult.Success(user)
                }
            } else {
                println("DEBUG_AUTH_SERVICE: Firebase user is null after sign-in")
                AuthResult.Error(Exception("Authentication failed"))
            }
        } catch (e: Exception) {
            println("DEBUG_AUTH_SERVICE: Exception in signInWithGoogle: ${e.message}")
            e.printStackTrace()
            AuthResult.Error(e)
        }
    }

    /**
     * Returns true when any provider entry on the signed-in user has the id "google.com", and
     * false when no one is signed in or providerData is null.
     */
    override fun isGoogleSignIn(): Boolean {
        return auth.currentUser?.let { firebaseUser ->
            firebaseUser.providerData?.any { it.providerId == "google.com" } == true
        } ?: false
    }


    // === ENHANCED USERNAME SUPPORT ===
    override suspend fun checkUsernameAvailability(username: String): UsernameAvailabilityResult {
        // Checks only whether a username document exists for the lowercased name. Any exception is
        // returned as Unavailable with its message, so callers treat errors the same as a taken
        // name.
        return try {
            // Lowercasing makes "Alice" and "alice" look up the same document, so names differing
            // only in case clash.
            val normalized = username.lowercase()
            val existingDoc = firestoreService.getUsernameDocument(normalized)

            if (existingDoc != null) {
                UsernameAvailabilityResult.Unavailable("Username is already taken")
            } else {
                UsernameAvailabilityResult.Available
            }
        } catch (e: Exception) {
            UsernameAvailabilityResult.Unavailable("Error checking username: ${e.message}")
        }
    }

    /**
     * The steps run in order: require a signed-in user, check availability, confirm the profile
     * exists, write the username document, read the profile again and then update its userName.
     * Every failure is returned as UsernameResult.Error.
     */
    override suspend fun setUsername(username: String): UsernameResult {
        println("DEBUG_AUTH_SERVICE: setUsername() called with username: '$username'")
        
        val currentUserUid = auth.currentUser?.uid
        if (currentUserUid == null) {
            println("DEBUG_AUTH_SERVICE: No authenticated user for setUsername")
            return UsernameResult.Error("No authenticated user")
        }
        
        println("DEBUG_AUTH_SERVICE: Setting username for user: $currentUserUid")
        
        return try {
            // 1. Check availability first
            println("DEBUG_AUTH_SERVICE: Checking username availability...")
            val availabilityResult = checkUsernameAvailability(username)
            println("DEBUG_AUTH_SERVICE: Availability result: $availabilityResult")
            
            // checkUsernameAvailability only ever returns Available or Unavailable, so the Invalid
            // and else branches never run from this caller.
            when (availabilityResult) {
                is UsernameAvailabilityResult.Available -> {
                    println("DEBUG_AUTH_SERVICE: Username is available, creating username document...")
                    // 2. Create username document and update user profile
                    val usernameDoc = UsernameDocument(
                        username = username.lowercase(),
                        userId = currentUserUid,
                        createdAt = kotlinx.datetime.Clock.System.now().toEpochMilliseconds()
                    )

                    // Without a profile to update, no name is claimed.
                    if (firestoreService.getUserById(currentUserUid).getOrNull() == null) {
                        return UsernameResult.Error("User not found in Firestore")
                    }
                    // Once this write succeeds, the later steps never remove the document, so a
                    // failed profile update leaves the name claimed.
                    val createResult = firestoreService.createUsernameDocument(usernameDoc)
                    if (createResult.isFailure) {
                        val error = createResult.exceptionOrNull()?.message ?: "Unknown error"
                        println("DEBUG_AUTH_SERVICE: Failed to create username document: $error")
                        return UsernameResult.Error("Failed to create username document: $error")
                    }
                    println("DEBUG_AUTH_SERVICE: Username document created successfully, updating user profile...")

                    // 3. Update user document with username
                    val userResult = firestoreService.getUserById(currentUserUid)
                    if (userResult.isSuccess) {
                        val currentUser = userResult.getOrNull()
                        println("DEBUG_AUTH_SERVICE: Current firestore user: $currentUser")
                        if (currentUser != null) {
                            // copy replaces only userName and keeps the rest of the fetched
                            // profile, such as email, createdAt and profilePicUrl.
                            val updatedUser = currentUser.copy(userName = username)
                            println("DEBUG_AUTH_SERVICE: Updating user with username: $updatedUser")
                            val updateResult = firestoreService.updateUser(updatedUser)
                            if (updateResult.isSuccess) {
                                println("DEBUG_AUTH_SERVICE: User updated successfully with username")
                                UsernameResult.Success
                            } else {
                                val error = updateResult.exceptionOrNull()?.message ?: "Unknown error"
                                println("DEBUG_AUTH_SERVICE: Failed to update user: $error")
                                UsernameResult.Error("Failed to update user: $error")
                            }
                        } else {
                            println("DEBUG_AUTH_SERVICE: Firestore user is null")
                            UsernameResult.Error("User not found in Firestore")
                        }
                    } else {
                        val error = userResult.exceptionOrNull()?.message ?: "Unknown error"
                        println("DEBUG_AUTH_SERVICE: Failed to retrieve user data: $error")
                        UsernameResult.Error("Failed to retrieve user data: $error")
                    }
                }
                is UsernameAvailabilityResult.Unavailable -> {
                    println("DEBUG_AUTH_SERVICE: Username unavailable: ${availabilityResult.message}")
                    UsernameResult.Error(availabilityResult.message)
                }
                is UsernameAvailabilityResult.Invalid -> {
                    println("DEBUG_AUTH_SERVICE: Username invalid: ${availabilityResult.message}")
                    UsernameResult.Error(availabilityResult.message)
                }
                else -> {
                    println("DEBUG_AUTH_SERVICE: Username not available (other reason)")
                    UsernameResult.Error("Username is not available")
                }
            }
        } catch (e: Exception) {
            println("DEBUG_AUTH_SERVICE: Exception in setUsername: ${e.message}")
            e.printStackTrace()
            // An exception from any Firestore call in this sequence ends up here. Any username
            // document written before the exception stays in place.
            UsernameResult.Error("Error setting username: ${e.message}")
        }
    }

}
