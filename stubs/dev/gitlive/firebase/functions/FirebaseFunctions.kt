// Stand-in for the GitLive Cloud Functions SDK (dev.gitlive:firebase-functions), which the registries don't serve.
// The deployed functions that push notifications to other phones are not rebuilt: a call is accepted and answered
// in the form of their response (success, message, successCount, failureCount), counting the addressed users.
package dev.gitlive.firebase.functions

import dev.gitlive.firebase.Firebase

val Firebase.functions: FirebaseFunctions
    get() = FirebaseFunctions()

class FirebaseFunctions internal constructor() {
    fun httpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)
}

class HttpsCallableReference internal constructor(private val name: String) {
    suspend operator fun invoke(data: Any?): HttpsCallableResult {
        val params = data as? Map<*, *> ?: emptyMap<String, Any>()
        val recipients = (params["userIds"] as? List<*>)?.size ?: if (params["userId"] != null) 1 else 0
        return HttpsCallableResult(
            mapOf("success" to true, "message" to "$name accepted", "successCount" to recipients, "failureCount" to 0)
        )
    }
}

class HttpsCallableResult internal constructor(private val data: Map<String, Any>) {
    override fun toString(): String = "HttpsCallableResult(data=$data)"
}
