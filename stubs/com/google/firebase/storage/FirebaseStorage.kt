// Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage), whose bucket can't be had here:
// objects are kept as files under the app's files dir (storage/<path>), and their download URLs are http URLs that a
// small server in this process answers from those files.
// The dev.gitlive.firebase.storage stand-in keeps its objects here too.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class FirebaseStorage private constructor() {
    val reference: StorageReference
        get() = StorageReference("")

    fun getReference(location: String): StorageReference = reference.child(location)

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

private val server: HttpServer by lazy {
    HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val file = StorageReference(exchange.requestURI.path.trim('/')).file
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { file.inputStream().use { input -> input.copyTo(it) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        start()
    }
}

class StorageReference internal constructor(private val path: String) {
    internal val file: File
        get() = File(File(FirebaseApp.getInstance().applicationContext.filesDir, "storage"), path)

    fun child(pathString: String): StorageReference =
        StorageReference(listOf(path, pathString.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray): Task<StorageReference> = try {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        Tasks.forResult(this)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    val downloadUrl: Task<Uri>
        @JvmName("downloadUrlTask") get() = getDownloadUrl()

    fun getDownloadUrl(): Task<Uri> = if (file.isFile) {
        Tasks.forResult(Uri.parse("http://localhost:${server.address.port}/${Uri.encode(path, "/")}"))
    } else {
        Tasks.forException(FirebaseException("Object does not exist at location."))
    }
}
