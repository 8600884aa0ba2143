/*
 * Authentication outcome states: idle, loading, success, new-user success, or failure carrying its
 * exception.
 */
package org.elleria.peers.models

sealed class AuthResult {
    object None : AuthResult()
    object Loading : AuthResult()
    data class Success(val user: User) : AuthResult()
    data class Error(val exception: Throwable) : AuthResult()
    data class NewUserSuccess(val user: User) : AuthResult()
}
