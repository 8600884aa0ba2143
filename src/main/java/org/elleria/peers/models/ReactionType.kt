/*
 * Maps integer reaction codes to kinds; fromValue turns any unknown code, such as 9, into LIKE.
 */
package org.elleria.peers.models

enum class ReactionType(val value: Int) {
    LIKE(0), LOVE(1), LAUGH(2), WOW(3), SAD(4), ANGRY(5);

    companion object {
        fun fromValue(value: Int): ReactionType {
            return values().find { it.value == value } ?: LIKE
        }
    }
}
