// Stand-in for the GitLive Firebase Authentication SDK (dev.gitlive:firebase-auth), which the registries don't serve,
// and for the Firebase Authentication service behind it: accounts are kept in memory with their passwords. A wrong
// password or an unknown email fails, an email signs up once, a Google credential signs in (creating its account the
// first time), and authStateChanged emits each change of the signed-in user.
package dev.gitlive.firebase.auth

import android.util.Base64
import android.util.Patterns
import com.google.firebase.FirebaseException
import dev.gitlive.firebase.Firebase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.instance

class FirebaseAuth private constructor() {
    private class Account(
        val uid: String,
        val email: String?,
        val password: String?,
        val displayName: String?,
        val photoURL: String?,
        val providers: MutableMap<String, String>,
    )

    private val accounts = mutableListOf<Account>()
    private val signedIn = MutableStateFlow<FirebaseUser?>(null)

    val currentUser: FirebaseUser?
        get() = signedIn.value

    val authStateChanged: Flow<FirebaseUser?>
        get() = signedIn

    suspend fun signInWithEmailAndPassword(email: String, password: String): AuthResult {
        val account = find(email) ?: throw FirebaseException(NO_USER)
        if (account.password == null || account.password != password) {
            throw FirebaseException("The password is invalid or the user does not have a password.")
        }
        return signIn(account, isNewUser = false)
    }

    suspend fun createUserWithEmailAndPassword(email: String, password: String): AuthResult {
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) throw FirebaseException("The email address is badly formatted.")
        if (password.length < 6) throw FirebaseException("The given password is invalid. [ Password should be at least 6 characters ]")
        val account = synchronized(accounts) {
            if (findLocked(email) != null) throw FirebaseException("The email address is already in use by another account.")
            Account(newUid(), email.trim(), password, null, null, mutableMapOf("password" to email.trim())).also { accounts.add(it) }
        }
        return signIn(account, isNewUser = true)
    }

    suspend fun sendPasswordResetEmail(email: String) {
        // No mail is sent from here: the address only has to belong to an account.
        find(email) ?: throw FirebaseException(NO_USER)
    }

    suspend fun signOut() {
        signedIn.value = null
    }

    suspend fun signInWithCredential(authCredential: AuthCredential): AuthResult {
        // The token's middle segment is read as JSON without checking its signature or expiry,
        // unlike the Firebase Authentication service, which rejects a token it can't verify. A
        // token that doesn't decode still signs in, with the whole token as the account's subject.
        val claims = authCredential.idToken?.let { token ->
            runCatching { JSONObject(String(Base64.decode(token.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))) }.getOrNull()
        }
        fun claim(name: String) = claims?.optString(name)?.takeIf { it.isNotEmpty() }
        val subject = claim("sub") ?: authCredential.idToken ?: throw FirebaseException("The supplied auth credential is malformed or has expired.")
        val email = claim("email")
        var isNew = false
        val account = synchronized(accounts) {
            accounts.find { it.providers[authCredential.providerId] == subject }
                ?: email?.let { findLocked(it) }?.also { it.providers[authCredential.providerId] = subject }
                ?: Account(newUid(), email, null, claim("name"), claim("picture"), mutableMapOf(authCredential.providerId to subject))
                    .also { accounts.add(it); isNew = true }
        }
        return signIn(account, isNew)
    }

    private fun find(email: String): Account? = synchronized(accounts) { findLocked(email) }

    private fun findLocked(email: String): Account? = accounts.find { it.email.equals(email.trim(), ignoreCase = true) }

    private fun signIn(account: Account, isNewUser: Boolean): AuthResult {
        val user = FirebaseUser(
            uid = account.uid,
            email = account.email,
            displayName = account.displayName,
            isEmailVerified = account.providers.keys.any { it != "password" },
            photoURL = account.photoURL,
            providerData = account.providers.keys.map { UserInfo(it) },
        )
        signedIn.value = user
        return AuthResult(user, AdditionalUserInfo(isNewUser))
    }

    private fun newUid(): String = (1..28).map { UID_CHARS.random() }.joinToString("")

    internal companion object {
        val instance = FirebaseAuth()
        private const val NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted."
        private val UID_CHARS = ('A'..'Z') + ('a'..'z') + ('0'..'9')
    }
}

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val isEmailVerified: Boolean,
    val photoURL: String?,
    val providerData: List<UserInfo>,
)

class UserInfo internal constructor(val providerId: String)

class AuthResult internal constructor(val user: FirebaseUser?, val additionalUserInfo: AdditionalUserInfo?)

class AdditionalUserInfo internal constructor(val isNewUser: Boolean)

open class AuthCredential internal constructor(internal val providerId: String, internal val idToken: String?)

object GoogleAuthProvider {
    /**
     * An absent ID token is replaced by the access token in the same field, so the two act alike
     * here, whereas the SDK keeps them as two separate values.
     */
    fun credential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com", idToken ?: accessToken)
}
