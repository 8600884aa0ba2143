/*
 * Declares the contract for a platform description that exposes a name.
 */
package org.elleria.peers

interface Platform {
    val name: String
}
