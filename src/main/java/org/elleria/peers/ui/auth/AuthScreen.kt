package org.elleria.peers.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import org.elleria.peers.models.AuthResult
import org.elleria.peers.models.AuthScreenState

/**
 * Main authentication screen that manages the navigation between different auth screens
 */
@Composable
fun AuthScreen(
    viewModel: AuthViewModel,
    onAuthSuccess: () -> Unit,
    onSignUpSuccess: () -> Unit,
) {
    // Track which screen to display
    var screenState by remember { mutableStateOf(AuthScreenState.SIGN_IN) }
    
    // Flag to track if we're in the middle of a sign-up process
    var isSigningUp by remember { mutableStateOf(false) }
    
    // Flag to track if we're in the middle of a Google sign-in process
    var isGoogleSigningIn by remember { mutableStateOf(false) }
    
    // Collect authentication states
    val currentUser by viewModel.currentUser.collectAsStateWithLifecycle()
    // These flows are only collected while the lifecycle is at least STARTED. Results emitted in
    // the background are picked up on return.
    val signInResult by viewModel.signInResult.collectAsStateWithLifecycle()
    val signUpResult by viewModel.signUpResult.collectAsStateWithLifecycle()
    val resetPasswordResult by viewModel.resetPasswordResult.collectAsStateWithLifecycle()
    val googleSignInResult by viewModel.googleSignInResult.collectAsStateWithLifecycle()
    
    // Debug the current screen state
    LaunchedEffect(screenState) {
        println("DEBUG: AuthScreen - Current screen state: $screenState")
    }
    
    // Handle sign-up result
    LaunchedEffect(signUpResult) {
        println("DEBUG: AuthScreen - Sign-up result: $signUpResult")
        // Loading sets the flag and every other result clears it, so the currentUser check below
        // stays paused only while a sign-up request is in flight.
        when (signUpResult) {
            is AuthResult.Loading -> {
                isSigningUp = true
                println("DEBUG: AuthScreen - Setting isSigningUp flag to true")
            }
            is AuthResult.NewUserSuccess -> {
                isSigningUp = false
                println("DEBUG: AuthScreen - Email sign-up success (new user), calling onSignUpSuccess to navigate to username screen")
                // A new user is routed to onSignUpSuccess, not onAuthSuccess, so the username step
                // is not skipped.
                onSignUpSuccess()
            }
            is AuthResult.Success -> {
                isSigningUp = false
                println("DEBUG: AuthScreen - Email sign-up success (existing user), calling onAuthSuccess")
                onAuthSuccess()
            }
            is AuthResult.Error -> {
                isSigningUp = false
            }
            else -> {
                isSigningUp = false
            }
        }
    }
    
    // Handle Google sign-in result
    LaunchedEffect(googleSignInResult) {
        println("DEBUG: AuthScreen - Google sign-in result: $googleSignInResult")
        // Same flag pattern as sign-up. This effect runs on every screen, because both sign-in and
        // sign-up can start Google sign-in.
        when (googleSignInResult) {
            is AuthResult.Loading -> {
                isGoogleSigningIn = true
                println("DEBUG: AuthScreen - Setting isGoogleSigningIn flag to true")
            }
            is AuthResult.Success -> {
                isGoogleSigningIn = false
                println("DEBUG: AuthScreen - Google sign-in success (existing user), calling onAuthSuccess")
                onAuthSuccess()
            }
            is AuthResult.NewUserSuccess -> {
                isGoogleSigningIn = false
                println("DEBUG: AuthScreen - Google sign-in success (new user), calling onSignUpSuccess to navigate to username screen")
                onSignUpSuccess()
            }
            is AuthResult.Error -> {
                isGoogleSigningIn = false
            }
            else -> {
                isGoogleSigningIn = false
            }
        }
    }
    
    // Check if user is already signed in, but ONLY if not in the middle of sign-up or Google sign-in
    LaunchedEffect(currentUser) {
        println("DEBUG: AuthScreen - Current user: $currentUser, isSigningUp: $isSigningUp, isGoogleSigningIn: $isGoogleSigningIn")
        // Without these flags, a user who becomes non-null during sign-up would be sent to
        // onAuthSuccess. That would bypass the NewUserSuccess route, also when the user and the
        // NewUserSuccess result arrive together and the flags never saw Loading.
        if (currentUser != null && !isSigningUp && !isGoogleSigningIn &&
            signUpResult !is AuthResult.NewUserSuccess && googleSignInResult !is AuthResult.NewUserSuccess &&
            signInResult !is AuthResult.Loading && signInResult !is AuthResult.NewUserSuccess) {
            println("DEBUG: AuthScreen - User already authenticated (not during sign-up or Google sign-in), calling onAuthSuccess")
            onAuthSuccess()
        }
    }
    
    // Handle sign-in result
    LaunchedEffect(signInResult) {
        println("DEBUG: AuthScreen - Sign-in result: $signInResult")
        // Unlike sign-up, sign-in sets no flag. Loading and Error are left to SignInScreen to
        // display.
        when (signInResult) {
            is AuthResult.Success -> {
                println("DEBUG: AuthScreen - Email sign-in success, calling onAuthSuccess")
                onAuthSuccess()
            }
            is AuthResult.NewUserSuccess -> {
                println("DEBUG: AuthScreen - Email sign-in success (new user), calling onSignUpSuccess")
                onSignUpSuccess()
            }
            else -> {}
        }
    }
    
    // Display the appropriate screen based on the current state
    when (screenState) {
        AuthScreenState.SIGN_IN -> {
            SignInScreen(
                signInResult = signInResult,
                googleSignInResult = googleSignInResult,
                onSignIn = { email, password -> 
                    viewModel.signIn(email, password)
                },
                onGoogleSignIn = {
                    viewModel.signInWithGoogle()
                },
                onNavigateToSignUp = { screenState = AuthScreenState.SIGN_UP },
                onNavigateToResetPassword = { screenState = AuthScreenState.RESET_PASSWORD }
            )
        }
        
        AuthScreenState.SIGN_UP -> {
            SignUpScreen(
                signUpResult = signUpResult,
                googleSignInResult = googleSignInResult,
                onSignUp = { email, password -> 
                    viewModel.signUp(email, password)
                },
                onGoogleSignIn = {
                    viewModel.signInWithGoogle()
                },
                onNavigateToSignIn = { screenState = AuthScreenState.SIGN_IN }
            )
        }
        
        AuthScreenState.RESET_PASSWORD -> {
            ResetPasswordScreen(
                resetPasswordResult = resetPasswordResult,
                onResetPassword = { email -> 
                    viewModel.resetPassword(email)
                },
                onNavigateToSignIn = { screenState = AuthScreenState.SIGN_IN }
            )
        }
    }
    
    // Reset states when changing screens
    DisposableEffect(screenState) {
        // This runs whenever screenState changes and when AuthScreen leaves the composition. It
        // uses the screenState captured when the effect started, i.e. the screen being left.
        val leavingState = screenState
        onDispose {
            when (leavingState) {
                // Google state is only cleared from the SIGN_IN branch.
                AuthScreenState.SIGN_IN -> {
                    viewModel.resetSignInState()
                    viewModel.resetGoogleSignInState()
                }
                AuthScreenState.SIGN_UP -> viewModel.resetSignUpState()
                AuthScreenState.RESET_PASSWORD -> viewModel.resetPasswordResetState()
            }
        }
    }
}
