/*
 * Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), a sign-in service that is not
 * served here. Its sign-in intent is answered by the host with the account's email and display name
 * as the extras EXTRA_EMAIL and EXTRA_DISPLAY_NAME; the account's id token carries them to the
 * Firebase Authentication stand-in. An answer without an email fails with ApiException.
 */
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_EMAIL = "email"
    const val EXTRA_DISPLAY_NAME = "displayName"
    private const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL) ?: return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
        val name = data.getStringExtra(EXTRA_DISPLAY_NAME)
        return Tasks.forResult(GoogleSignInAccount(JSONObject().put("email", email).put("name", name ?: "").toString()))
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
}

class GoogleSignInAccount internal constructor(val idToken: String?)

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
