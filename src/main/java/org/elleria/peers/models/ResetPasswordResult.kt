/*
 * Password reset states: idle, loading, success, or an error carrying its exception.
 */
package org.elleria.peers.models

sealed class ResetPasswordResult {
    object None : ResetPasswordResult()
    object Loading : ResetPasswordResult()
    object Success : ResetPasswordResult()
    data class Error(val exception: Throwable) : ResetPasswordResult()
}
