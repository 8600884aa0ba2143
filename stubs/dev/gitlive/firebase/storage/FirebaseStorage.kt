// Stand-in for the GitLive Cloud Storage SDK (dev.gitlive:firebase-storage), which the registries don't serve: like
// the real one it wraps the Android form, here the com.google.firebase.storage stand-in, so both share one blob store.
package dev.gitlive.firebase.storage

import dev.gitlive.firebase.Firebase
import kotlinx.coroutines.tasks.await

val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage(com.google.firebase.storage.FirebaseStorage.getInstance())

class FirebaseStorage internal constructor(private val android: com.google.firebase.storage.FirebaseStorage) {
    fun reference(location: String): StorageReference = StorageReference(android.getReference(location))
}

class StorageReference internal constructor(private val android: com.google.firebase.storage.StorageReference) {
    suspend fun putData(data: Data) {
        android.putBytes(data.data).await()
    }

    suspend fun getDownloadUrl(): String = android.getDownloadUrl().await().toString()
}

class Data(val data: ByteArray)
