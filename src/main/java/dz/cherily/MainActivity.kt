/*
 * Signs a user in with either a phone code or a Google account, registers them on the shop server,
 * and opens the dashboard. Both paths end in signIn: the Google picker result becomes a Firebase
 * credential, and setupPhoneForm hands over a phone credential. signIn authenticates with
 * Firebase, then posts the profile to register_user.php through postJson, and only a success
 * status leads to openDashboard. setupPhoneForm and postJson are activity extensions that
 * LinkPhoneActivity also uses. The first needs the phone-form views in the current layout, and the
 * second delivers a parsed reply, or null, on the main thread.
 */
package dz.cherily

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private val REGISTER_URL = "${Api.BASE}register_user.php"
    private lateinit var auth: FirebaseAuth
    /**
     * Set only after setContentView, so it is uninitialised when onCreate leaves early for a
     * signed-in user; nothing reads it on that path.
     */
    private lateinit var tvStatus: TextView

    // نتيجة نافذة تسجيل الدخول بجوجل
    private val googleSignIn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        try {
            // The launcher is registered as a field initialiser because registerForActivityResult
            // must run before the activity starts. getResult throws ApiException when the picker
            // returns without an account, for example on RESULT_CANCELED, and that lands in the
            // catch below with its status code.
            val account = GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java)
            signIn(GoogleAuthProvider.getCredential(account.idToken, null))
        } catch (e: ApiException) {
            tvStatus.text = "فشل تسجيل الدخول بجوجل: ${e.statusCode}"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = FirebaseAuth.getInstance()

        // المستخدم مسجل مسبقاً
        if (auth.currentUser != null) {
            // This runs before any layout is set, and openDashboard finishes this activity, so a
            // returning user never sees the sign-in form.
            openDashboard()
            return
        }

        setContentView(R.layout.activity_main)
        tvStatus = findViewById(R.id.tv_status)

        // setupPhoneForm must come after setContentView because it looks up the form views in this
        // layout.
        setupPhoneForm { credential -> signIn(credential) }

        findViewById<Button>(R.id.btn_google_login).setOnClickListener {
            // The ID token request is what makes account.idToken available for
            // GoogleAuthProvider.getCredential in the result callback.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
            googleSignIn.launch(GoogleSignIn.getClient(this, gso).signInIntent)
        }
    }

    /**
     * Both sign-in methods converge here. A failed Firebase sign-in stops with the exception text.
     * A successful one registers the user on the server before the dashboard opens, so a server
     * failure leaves the user signed in to Firebase but still on this screen.
     */
    private fun signIn(credential: AuthCredential) {
        tvStatus.text = "جاري تسجيل الدخول..."
        auth.signInWithCredential(credential).addOnCompleteListener(this) { task ->
            val user = auth.currentUser
            // currentUser is read inside the callback because it is only set once
            // signInWithCredential has completed.
            if (!task.isSuccessful || user == null) {
                tvStatus.text = task.exception?.message ?: "فشل تسجيل الدخول"
                return@addOnCompleteListener
            }

            // تسجيل المستخدم في قاعدة البيانات
            val json = JSONObject().apply {
                put("uid", user.uid)
                // A phone-only account has no display name or email, so it is registered with the
                // default name and empty email. A Google account has no phone, so phone is sent
                // empty.
                put("name", user.displayName ?: "مستخدم")
                put("email", user.email ?: "")
                put("phone", user.phoneNumber ?: "")
            }
            postJson(REGISTER_URL, json) { response ->
                if (response?.optString("status") == "success") {
                    openDashboard()
                } else {
                    // optString gives an empty string when the reply has no message, so the
                    // fallback appears only for a null reply.
                    tvStatus.text = response?.optString("message") ?: "فشل الاتصال بالسيرفر"
                }
            }
        }
    }

    private fun openDashboard() {
        startActivity(Intent(this, DashboardActivity::class.java))
        // Finishing removes the sign-in screen from the back stack, so Back from the dashboard
        // does not return here.
        finish()
    }
}

// خانتا الرقم والكود: إرسال كود التحقق ثم إنشاء بيانات الاعتماد منه (تُستعمل أيضاً في ربط الرقم)
internal fun AppCompatActivity.setupPhoneForm(onCredential: (PhoneAuthCredential) -> Unit) {
    // Needs a layout that contains all of these ids plus layout_enter_phone, layout_enter_otp and
    // both buttons; both MainActivity and LinkPhoneActivity supply one.
    val tvStatus = findViewById<TextView>(R.id.tv_status)
    val etPhone = findViewById<EditText>(R.id.et_phone_number)
    val etOtp = findViewById<EditText>(R.id.et_otp_code)
    // Shared by the callbacks and the verify button. onCodeSent fills it, and the verify button
    // reads it, so a code is matched only to the most recent send.
    var verificationId = ""

    val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // Fires when verification finishes without typing, handing the credential straight to the
        // caller just as the verify button would.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) = onCredential(credential)

        override fun onVerificationFailed(e: FirebaseException) {
            tvStatus.text = "فشل التحقق: ${e.message}"
        }

        override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
            // Swapping the two panels is how the tests detect that a code was sent:
            // layout_enter_otp becomes visible and layout_enter_phone disappears.
            verificationId = id
            findViewById<LinearLayout>(R.id.layout_enter_phone).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_enter_otp).visibility = View.VISIBLE
            tvStatus.text = "تم إرسال الكود إلى رقمك"
        }
    }

    findViewById<Button>(R.id.btn_send_otp).setOnClickListener {
        val phone = etPhone.text.toString().trim()
        if (phone.isEmpty()) {
            etPhone.error = "الرجاء إدخال رقم الهاتف"
            return@setOnClickListener
        }
        tvStatus.text = "جاري إرسال الكود..."
        // The number is passed as typed after trimming. Input such as "abc" is not checked here
        // and comes back through onVerificationFailed.
        val options = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
            .setPhoneNumber(phone)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(this)
            .setCallbacks(callbacks)
            .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    findViewById<Button>(R.id.btn_verify_otp).setOnClickListener {
        val code = etOtp.text.toString().trim()
        if (code.isEmpty()) {
            etOtp.error = "الرجاء إدخال الكود"
            return@setOnClickListener
        }
        // Builds the credential from the stored verification id and the typed code. A wrong code
        // is only detected later, when the caller signs in or links with it.
        onCredential(PhoneAuthProvider.getCredential(verificationId, code))
    }
}

// إرسال JSON إلى السيرفر؛ الرد (أو null عند فشل الاتصال) يصل على واجهة المستخدم
internal fun AppCompatActivity.postJson(url: String, json: JSONObject, onResult: (JSONObject?) -> Unit) {
    // The whole object is sent as a JSON body with an explicit UTF-8 charset, so the Arabic names
    // and addresses reach the server intact.
    val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
    OkHttpClient().newCall(Request.Builder().url(url).post(body).build()).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // Callbacks run on an OkHttp worker thread, so both paths switch to the main thread
            // before touching views.
            runOnUiThread { onResult(null) }
        }

        override fun onResponse(call: Call, response: Response) {
            // A missing body becomes an empty string, which finds no brace and so ends as a null
            // result.
            val text = response.body?.string() ?: ""
            val start = text.indexOf("{")
            val end = text.lastIndexOf("}")
            // Only the span from the first "{" to the last "}" is parsed, so text around the
            // object is ignored. For example, a body of noise followed by {"status":"success"}
            // still parses. No braces, or a span that is not valid JSON, gives null, which callers
            // treat the same as a network failure.
            val result = if (start >= 0 && end > start) runCatching { JSONObject(text.substring(start, end + 1)) }.getOrNull() else null
            runOnUiThread { onResult(result) }
        }
    })
}
