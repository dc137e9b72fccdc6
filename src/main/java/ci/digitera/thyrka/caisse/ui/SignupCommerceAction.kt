/*
 * Reads the signup form's Compose states, builds a Repo.Signup, creates the commerce while
 * reporting each phase to the step state, then marks the device enrolled and logs in with the
 * chosen PIN. Any exception becomes the error text and clears the step.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

/** Creates the commerce from the signup form, then signs the new staff in. */
class SignupCommerceAction(
    private val vm: CaisseVm,
    private val businessState: androidx.compose.runtime.MutableState<String>,
    private val typeState: androidx.compose.runtime.MutableState<String>,
    private val phoneState: androidx.compose.runtime.MutableState<String>,
    private val ownerState: androidx.compose.runtime.MutableState<String>,
    private val usernameState: androidx.compose.runtime.MutableState<String>,
    private val passwordState: androidx.compose.runtime.MutableState<String>,
    private val pinState: androidx.compose.runtime.MutableState<String>,
    private val referralState: androidx.compose.runtime.MutableState<String>,
    private val stepState: androidx.compose.runtime.MutableState<String>,
    private val errorState: androidx.compose.runtime.MutableState<String>,
    private val busyState: androidx.compose.runtime.MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            // Keep only the letters and digits of the referral field and put
            // the dash back after the third character; a blank field means no
            // referral code.
            val referral = signupReferral(referralState).filter { it.isLetterOrDigit() }
                .let { r -> if (r.isBlank()) null else r.take(3) + "-" + r.drop(3) }
            // Business, phone and owner are trimmed, while username, password and PIN go as
            // entered. A referral typed as "ab c123" arrives here as "abc-123".
            val staff = vm.repo.createCommerce(
                Repo.Signup(
                    signupBusiness(businessState).trim(), signupType(typeState),
                    signupPhone(phoneState).trim(), signupOwner(ownerState).trim(),
                    signupUsername(usernameState), signupPassword(passwordState), signupPin(pinState),
                    referralCode = referral,
                ),
            ) { phase -> setSignupStep(stepState, phase) }
            // This only runs if createCommerce returns; if it throws, enrollment and login are
            // skipped and the catch runs.
            vm.onEnrolled()
            // Sign in with the PIN just chosen; a login error is shown to the user.
            val err = vm.login(staff, signupPin(pinState))
            if (err != null) vm.say(err)
        } catch (e: Exception) {
            // A null exception message falls back to the fixed French text.
            setSignupError(errorState, e.message ?: "Création impossible.")
            // Resets the step to null so no phase from the failed attempt stays set.
            setSignupStep(stepState, null)
        }
        // This sits outside the try, so busy is cleared after success and after a caught failure
        // alike.
        setSignupBusy(busyState, false)
    }
}

private typealias Field<T> = androidx.compose.runtime.MutableState<T>

private fun signupReferral(s: Field<String>) = s.value
private fun signupBusiness(s: Field<String>) = s.value
private fun signupType(s: Field<String>) = s.value
private fun signupPhone(s: Field<String>) = s.value
private fun signupOwner(s: Field<String>) = s.value
private fun signupUsername(s: Field<String>) = s.value
private fun signupPassword(s: Field<String>) = s.value
private fun signupPin(s: Field<String>) = s.value
/** Null (échec) remet l'étape à vide. */
private fun setSignupStep(s: Field<String>, phase: String?) { s.value = phase ?: "" }
private fun setSignupError(s: Field<String>, error: String) { s.value = error }
private fun setSignupBusy(s: Field<Boolean>, busy: Boolean) { s.value = busy }
