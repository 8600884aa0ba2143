/*
 * The three permission results; SHOW_RATIONAL is kept separate from a plain DENIED.
 */
package org.elleria.peers.models

enum class PermissionStatus {
    GRANTED, DENIED, SHOW_RATIONAL
}
