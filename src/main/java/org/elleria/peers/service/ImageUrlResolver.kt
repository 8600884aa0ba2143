package org.elleria.peers.service

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.app
import dev.gitlive.firebase.storage.storage
import io.ktor.util.collections.ConcurrentMap
import kotlin.coroutines.cancellation.CancellationException

/**
 * Resolver per URL di immagini storage
 * Ottiene l'URL autenticato da Firebase Storage, con cache e URL di fallback
 */
object ImageUrlResolver {
    
    /**
     * Keys are the raw paths callers pass and values are the resolved URLs. Entries are removed
     * only by clearCache.
     */
    private val urlCache = ConcurrentMap<String, String>()
    
    /**
     * Ottiene l'URL autenticato corretto per un'immagine
     * Recupera da Firebase Storage se non cached
     */
    suspend fun getAuthenticatedImageUrl(storageUrl: String): String {
        // Se è già un URL completo, lo usiamo così com'è
        if (storageUrl.startsWith("http")) {
            // Anything starting with "http" (http or https) is returned unchanged and never
            // cached.
            return storageUrl
        }
        
        // Controlla cache prima
        urlCache[storageUrl]?.let { cachedUrl ->
            println("DEBUG_URL_RESOLVER: Using cached URL for: $storageUrl")
            // A cache hit skips the Firebase call entirely.
            return cachedUrl
        }
        
        // Se è un path storage, recuperiamo l'URL corretto da Firebase
        return try {
            // Concurrent calls for the same path may each resolve it, and the last write to the
            // cache wins.
            println("DEBUG_URL_RESOLVER: Resolving Firebase URL for: $storageUrl")
            
            val storage = Firebase.storage
            // Names are resolved under the "images/" folder, the same folder ImageUploadService
            // writes to.
            val fileRef = storage.reference("images/$storageUrl")
            
            // Usa la libreria Firebase Storage per ottenere l'URL corretto
            val authenticatedUrl = fileRef.getDownloadUrl()
            
            // Salva in cache per riutilizzare
            urlCache[storageUrl] = authenticatedUrl
            println("DEBUG_URL_RESOLVER: Successfully resolved and cached URL")
            authenticatedUrl
            
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("DEBUG_URL_RESOLVER: Failed to resolve URL, using fallback: ${e.message}")
            // Fallback al formato noto se la libreria fallisce
            val fallbackUrl = "https://firebasestorage.googleapis.com/v0/b/${Firebase.app.options.storageBucket}/o/images%2F$storageUrl?alt=media"
            // The fallback is cached too, so later calls return it without retrying Firebase until
            // clearCache.
            urlCache[storageUrl] = fallbackUrl
            fallbackUrl
        }
    }
    
    /**
     * Cancella la cache (da usare se necessario)
     */
    fun clearCache() {
        urlCache.clear()
        println("DEBUG_URL_RESOLVER: Cache cleared")
    }
}
