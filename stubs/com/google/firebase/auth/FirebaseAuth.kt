/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), a sign-in service that is not
 * served here; it keeps its users in this process. Phone sign-in makes a 6-digit code per
 * verification and writes it to the Android log (tag FirebaseAuth) as a texted code would arrive,
 * and signs in only with that code. Google sign-in takes the id token of the Google Sign-In
 * stand-in. A user's uid is stable for the same phone number or Google account; the signed-in
 * user lasts until signOut.
 */
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.json.JSONObject

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    /**
     * The task is already complete when this returns, unlike Firebase, whose task completes only
     * after the server answers.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = attempt {
        val user = if (credential is PhoneAuthCredential) {
            val phone = phoneOf(credential)
            userFor("phone:$phone", null, null).also { it.phoneNumber = phone }
        } else {
            val account = JSONObject(credential.token)
            userFor("google:" + account.getString("email"), account.optString("name"), account.getString("email"))
        }
        currentUser = user
        AuthResult(user)
    }

    companion object {
        private val instance = FirebaseAuth()
        private val users = HashMap<String, FirebaseUser>()

        @JvmStatic
        fun getInstance() = instance

        private fun userFor(key: String, name: String?, email: String?) = users.getOrPut(key) {
            // The uid is computed from the phone or email key, unlike Firebase, whose server
            // assigns it.
            FirebaseUser(UUID.nameUUIDFromBytes(key.toByteArray()).toString().replace("-", "").take(28), name, email)
        }

        internal fun attempt(work: () -> AuthResult): Task<AuthResult> = try {
            Tasks.forResult(work())
        } catch (e: FirebaseException) {
            Tasks.forException(e)
        }

        internal fun phoneOf(credential: PhoneAuthCredential): String {
            val (phone, code) = PhoneAuthProvider.sent[credential.verificationId]
                ?: throw FirebaseException("Unknown verification id")
            if (code != credential.smsCode) throw FirebaseException("The verification code is wrong")
            return phone
        }

        internal fun link(user: FirebaseUser, phone: String) {
            val owner = users.getOrPut("phone:$phone") { user }
            if (owner !== user) throw FirebaseException("This phone number belongs to another account")
            user.phoneNumber = phone
        }
    }
}

class FirebaseUser internal constructor(val uid: String, val displayName: String?, val email: String?) {
    var phoneNumber: String? = null
        internal set

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = FirebaseAuth.attempt {
        // A credential that is not a phone credential fails the cast here, unlike Firebase, which
        // also links Google credentials.
        FirebaseAuth.link(this, FirebaseAuth.phoneOf(credential as PhoneAuthCredential))
        AuthResult(this)
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(internal val token: String)

class PhoneAuthCredential internal constructor(internal val verificationId: String, val smsCode: String) : AuthCredential(smsCode)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken ?: "{}")
}

object PhoneAuthProvider {
    internal val sent = HashMap<String, Pair<String, String>>()

    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val phone = options.phoneNumber
        // onVerificationCompleted is never called here, unlike Firebase, which may complete
        // verification without the code being entered.
        Handler(Looper.getMainLooper()).post {
            if (!phone.matches(Regex("^\\+?[0-9]{9,15}$"))) {
                options.callbacks.onVerificationFailed(FirebaseException("Invalid phone number: $phone"))
                return@post
            }
            val id = UUID.randomUUID().toString()
            val code = "%06d".format(Random.nextInt(1_000_000))
            sent[id] = phone to code
            Log.i("FirebaseAuth", "Verification code for $phone: $code")
            options.callbacks.onCodeSent(id, ForceResendingToken())
        }
    }

    @JvmStatic
    fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()
}

class PhoneAuthOptions private constructor(
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor() {
        private var phoneNumber = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(number: String) = apply { phoneNumber = number }
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(phoneNumber, callbacks!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}
