/*
 * Carries sign-in tokens, an email or error text, each nullable and null unless set.
 */
package org.elleria.peers.models

data class GoogleSignInResult(
    val idToken: String? = null,
    val accessToken: String? = null,
    val email: String? = null,
    val error: String? = null
)
