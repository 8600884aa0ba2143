/*
 * Sealed states for a username availability check; only Unavailable and Invalid carry a message
 * explaining the outcome.
 */
package org.elleria.peers.models

sealed class UsernameAvailabilityResult {
    object Available : UsernameAvailabilityResult()
    data class Unavailable(val message: String) : UsernameAvailabilityResult()
    data class Invalid(val message: String) : UsernameAvailabilityResult()
    object Loading : UsernameAvailabilityResult()
    object None : UsernameAvailabilityResult()
}
