// Stand-in for the entry object of the GitLive Firebase Kotlin SDK (dev.gitlive:firebase-app), which the registries
// don't serve: the receiver of Firebase.auth, Firebase.storage and Firebase.functions.
package dev.gitlive.firebase

object Firebase
