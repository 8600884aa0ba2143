// Stand-in for the entry object of the GitLive Firebase Kotlin SDK (dev.gitlive:firebase-app), which the registries
// don't serve: the receiver of Firebase.auth, Firebase.storage and Firebase.functions, and Firebase.app, whose options
// are the Android SDK's.
package dev.gitlive.firebase

object Firebase

/** The default app, as the Android SDK's FirebaseApp holds it. */
val Firebase.app: FirebaseApp
    get() = FirebaseApp(com.google.firebase.FirebaseApp.getInstance())

class FirebaseApp internal constructor(val android: com.google.firebase.FirebaseApp) {
    val options: FirebaseOptions
        get() = FirebaseOptions(android.options.storageBucket)
}

class FirebaseOptions(val storageBucket: String?)
