// Stand-in for the Firebase Authentication Android SDK (com.google.firebase:firebase-auth): the signed-in user of the
// dev.gitlive.firebase.auth stand-in, seen through the Android form the app also uses.
package com.google.firebase.auth

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth

class FirebaseAuth private constructor() {
    val currentUser: FirebaseUser?
        get() = Firebase.auth.currentUser?.let { FirebaseUser(it.uid) }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseAuth = FirebaseAuth()
    }
}

class FirebaseUser internal constructor(val uid: String)
