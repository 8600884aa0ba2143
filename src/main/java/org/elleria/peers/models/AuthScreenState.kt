/*
 * Three authentication screen modes: sign in, sign up and password reset.
 */
package org.elleria.peers.models

enum class AuthScreenState {
    SIGN_IN, SIGN_UP, RESET_PASSWORD,
}
