// Stand-in for the Cloud Firestore Android SDK: collection and document references and queries over the
// in-memory store of FirebaseFirestore.kt. Calls return completed play-services Tasks.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

fun interface ListenerRegistration {
    fun remove()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val order: Pair<String, Direction>? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        where { it.containsKey(field) && it[field] == FieldMapper.toValue(value) }

    fun whereArrayContains(field: String, value: Any): Query =
        where { (it[field] as? List<*>)?.contains(FieldMapper.toValue(value)) == true }

    /**
     * Also drops documents whose field is stored as null, which the SDK keeps and sorts first.
     */
    fun orderBy(field: String, direction: Direction): Query =
        Query(firestore, collectionPath, filters + { it[field] != null }, field to direction)

    /**
     * Already complete on return, unlike the SDK's get.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    /**
     * Called on the writing thread during the write, not on the SDK's default main thread.
     */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watch(FirebaseFirestore.Watcher({ it.substringBeforeLast('/') == collectionPath }) {
            val snapshot = snapshot()
            snapshot.documents.map { it.id to it.data } to { listener.onEvent(snapshot, null) }
        })

    private fun where(test: (Map<String, Any?>) -> Boolean) = Query(firestore, collectionPath, filters + test, order)

    private fun snapshot(): QuerySnapshot {
        var found = firestore.readCollection(collectionPath).filter { (_, fields) -> filters.all { it(fields) } }
        if (order != null) {
            val byField = compareBy<Pair<String, Map<String, Any?>>> { FieldMapper.comparable(it.second[order.first]) }
            found = found.sortedWith(if (order.second == Direction.DESCENDING) byField.reversed() else byField)
        }
        return QuerySnapshot(found.map { (id, fields) -> DocumentSnapshot(id, fields) })
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(): DocumentReference = document(FieldMapper.autoId())

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$collectionPath/$documentPath")

    fun add(data: Any): Task<DocumentReference> = document().let { ref -> ref.set(data); Tasks.forResult(ref) }
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    val id: String
        get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, firestore.read(path)))

    fun set(data: Any): Task<Void> {
        firestore.write(path) { FieldMapper.merge(emptyMap(), FieldMapper.toFields(data)) }
        return Tasks.forResult(null)
    }

    /**
     * Takes field as one top-level key, while the SDK reads dots in it as a path into nested maps.
     */
    fun update(field: String, value: Any?): Task<Void> {
        var missing = false
        firestore.write(path) { old ->
            missing = old == null
            old?.let { FieldMapper.merge(it, mapOf(field to FieldMapper.toValue(value))) }
        }
        return if (missing) {
            Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND))
        } else {
            Tasks.forResult(null)
        }
    }

    fun delete(): Task<Void> {
        firestore.write(path) { null }
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watch(FirebaseFirestore.Watcher({ it == path }) {
            val snapshot = DocumentSnapshot(id, firestore.read(path))
            Pair(snapshot.data ?: Unit) { listener.onEvent(snapshot, null) }
        })
}
