/*
 * A login outcome: success, marked offline or not, or failure with a message.
 */
package ci.digitera.thyrka.caisse.data

/** Outcome of a login. */
sealed class LoginResult {
    data class Ok(val offline: Boolean) : LoginResult()
    data class Failed(val message: String) : LoginResult()
}
