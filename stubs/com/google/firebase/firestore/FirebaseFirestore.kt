// Stand-in for the Cloud Firestore Android SDK (com.google.firebase:firebase-firestore), whose server can't be had
// here: one in-memory document store shared by the whole process. Writes change documents at once, queries filter
// and order what is stored, and snapshot listeners are called again whenever what they watch changes.
package com.google.firebase.firestore

import com.google.firebase.Firebase
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {
    /** Document path ("collection/id[/sub/id…]") to its fields. */
    private val documents = HashMap<String, Map<String, Any?>>()
    private val watchers = CopyOnWriteArrayList<Watcher>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    @Synchronized
    internal fun read(path: String): Map<String, Any?>? = documents[path]

    @Synchronized
    internal fun readCollection(collectionPath: String): List<Pair<String, Map<String, Any?>>> =
        documents.filterKeys { it.substringBeforeLast('/') == collectionPath }
            .map { (path, fields) -> path.substringAfterLast('/') to fields }
            .sortedBy { it.first }

    /** Replaces a document with what [change] makes of the stored fields (null deletes it), then tells the watchers. */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        synchronized(this) {
            val fields = change(documents[path])
            if (fields == null) documents.remove(path) else documents[path] = fields
        }
        watchers.forEach { it.onWrite(path) }
    }

    internal fun watch(watcher: Watcher): ListenerRegistration {
        watchers.add(watcher)
        watcher.deliver()
        return ListenerRegistration { watchers.remove(watcher) }
    }

    /** A snapshot listener: [covers] tells which document paths it reads; it is called only when its result changes. */
    internal class Watcher(private val covers: (String) -> Boolean, private val snapshot: () -> Pair<Any, () -> Unit>) {
        private var last: Any? = null

        fun onWrite(path: String) {
            if (covers(path)) deliver()
        }

        fun deliver() {
            val (state, call) = snapshot()
            val changed = synchronized(this) { (state != last).also { last = state } }
            if (changed) call()
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
