/*
 * Links a verified phone number to the Firebase user who is already signed in, then records it on
 * the shop server. The shared phone form hands over a credential and linkWithCredential attaches
 * it. Only after that succeeds is link_phone.php called. A success status shows a toast and closes
 * the screen; any other reply leaves its message in the status line.
 */
package dz.cherily

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject

class LinkPhoneActivity : AppCompatActivity() {

    private val LINK_PHONE_URL = "${Api.BASE}link_phone.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_link_phone)

        findViewById<Toolbar>(R.id.toolbar_link).setNavigationOnClickListener { finish() }
        val tvStatus = findViewById<TextView>(R.id.tv_status)

        setupPhoneForm { credential ->
            val user = FirebaseAuth.getInstance().currentUser ?: return@setupPhoneForm
            tvStatus.text = "جاري ربط الرقم..."
            user.linkWithCredential(credential).addOnCompleteListener(this) { task ->
                if (!task.isSuccessful) {
                    tvStatus.text = task.exception?.message ?: "فشل ربط الرقم"
                    return@addOnCompleteListener
                }

                // حفظ الرقم في قاعدة البيانات
                val json = JSONObject().apply {
                    put("uid", user.uid)
                    // This is read inside the link callback, after the number has been attached,
                    // so it is the number the test later finds stored for this uid.
                    put("phone", user.phoneNumber ?: "")
                }
                postJson(LINK_PHONE_URL, json) { response ->
                    if (response?.optString("status") == "success") {
                        Toast.makeText(this, "تم ربط رقم الهاتف بنجاح", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        // optString returns an empty string for a missing key, so the fallback
                        // text appears only when postJson passes null, that is, on a network
                        // failure or an unparsable reply.
                        tvStatus.text = response?.optString("message") ?: "فشل الاتصال بالسيرفر"
                    }
                }
            }
        }
    }
}
