/*
 * Sets up process-wide services when the app starts: Firebase, App Check with Play Integrity, the
 * notification channel and Koin dependency injection, and supplies CameraX with its Camera2
 * configuration. The order in onCreate matters: Firebase is initialised before App Check, and Koin
 * starts before the coroutine that first reads the injected messaging manager. The FCM token is
 * then fetched twice, once only to print it and once through the messaging manager to save it in
 * Firestore under the signed-in user's id.
 */
package org.elleria.peers

import android.app.Application

import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig

import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.AppCheckProviderFactory
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.context.GlobalContext
import org.elleria.peers.di.androidModule
import org.elleria.peers.di.appModule
import org.elleria.peers.firebase.messaging.FCMService
import org.elleria.peers.firebase.messaging.FirebaseMessagingManager

class PeersApp : Application(), CameraXConfig.Provider, KoinComponent {

    /**
     * Koin resolves this lazily on first read, so it must not be touched before startKoin runs in
     * onCreate; its first read is inside the launched coroutine.
     */
    private val messagingManager: FirebaseMessagingManager by inject()
    /**
     * This scope is never cancelled, so work launched here lives as long as the process and runs
     * on the IO dispatcher.
     */
    private val applicationScope = CoroutineScope(Dispatchers.IO)
    /**
     * CameraX calls this when it initialises, so camera use gets the Camera2 backend without any
     * setup elsewhere.
     */
    override fun getCameraXConfig(): CameraXConfig {
        return Camera2Config.defaultConfig()
    }

    override fun onCreate() {
        super.onCreate()

        FirebaseApp.initializeApp(this)

        val factory: AppCheckProviderFactory = PlayIntegrityAppCheckProviderFactory.getInstance()
            ?: throw NullPointerException()
        // Attaches the Play Integrity provider so Firebase requests carry App Check tokens, which
        // needs the Firebase app initialised above.
        FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
            PlayIntegrityAppCheckProviderFactory.getInstance())

        FCMService.createNotificationChannel(this)

        GlobalContext.startKoin {
            androidLogger()
            androidContext(this@PeersApp)
            modules(appModule(), androidModule)
        }

        // Get FCM token for testing
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val fcmToken = task.result
                println("======= FCM TOKEN FOR TESTING =======")
                println(fcmToken)
                println("====================================")
            } else {
                println("FCM token retrieval failed: ${task.exception?.message}")
            }
        }

        applicationScope.launch {
            try {
                val token = messagingManager.getToken()
                if (token != null) {
                    val firestore = FirebaseFirestore.getInstance()
                    val tokenCollection = firestore.collection("fcm_tokens")
                    val firebaseAuth = Firebase.auth
                    val firebaseCurrentUserId = firebaseAuth.currentUser?.uid

                    // Only a signed-in user gets a record. The document id is the uid, and set
                    // replaces the whole document with just the token field, so a newer token
                    // overwrites the old one.
                    firebaseCurrentUserId?.let { userId ->
                        tokenCollection.document(userId).set(
                            mapOf(
                                "token" to token
                            )
                        )
                            .addOnSuccessListener {
                                println("FCM token stored successfully for user: $userId")
                            }
                            .addOnFailureListener { e ->
                                println("Error storing FCM token: ${e.message}")
                            }
                    }
                }

                println("FCM Token from MessagingManager: $token")
            } catch (e: Exception) {
                println("Error getting FCM token: ${e.message}")
            }
        }
    }
}
