/*
 * Four outcomes, where only Error carries a message; Loading, Success and None are singletons.
 */
package org.elleria.peers.models

// Result states for username operations
sealed class UsernameResult {
    object Loading : UsernameResult()
    object Success : UsernameResult()
    data class Error(val message: String) : UsernameResult()
    object None : UsernameResult()
}
