/*
 * Shows the signed-in user's account details and gives access to phone linking and sign-out.
 * onCreate binds the views, fills the email from the Firebase user and wires the three buttons.
 * onResume posts the user's uid to the user-data endpoint every time the screen becomes visible,
 * so coming back from LinkPhoneActivity refreshes the phone state. The reply is parsed on the UI
 * thread, where the name is set and the phone value decides the phone text, its colour and whether
 * the link button is shown.
 */
package dz.cherily

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var tvName: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvPhone: TextView
    private lateinit var btnLinkPhone: Button

    // رابط ملف PHP لجلب بيانات المستخدم
    private val GET_USER_URL = "${Api.BASE}get_user_data.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        auth = FirebaseAuth.getInstance()

        // زر الرجوع
        findViewById<android.widget.ImageButton>(R.id.btn_back_settings).setOnClickListener { finish() }

        // ربط عناصر الواجهة
        tvName = findViewById(R.id.tv_settings_name)
        tvEmail = findViewById(R.id.tv_settings_email)
        tvPhone = findViewById(R.id.tv_settings_phone)
        btnLinkPhone = findViewById(R.id.btn_link_phone)

        // ==========================================
        // 1. جلب بيانات المصادقة الأساسية من فاير بيز
        // ==========================================
        val currentUser = auth.currentUser
        // With no signed-in user the email field keeps its layout text, and fetchUserDataFromMySQL
        // also returns early, so nothing on this screen is filled.
        if (currentUser != null) {
            // A null email falls back to a fixed placeholder message.
            tvEmail.text = currentUser.email ?: "لا يوجد بريد إلكتروني"
        }

        // ==========================================
        // 2. فتح صفحة ربط الرقم عند الضغط على الزر
        // ==========================================
        btnLinkPhone.setOnClickListener {
            // No result is read back from this screen; the phone state updates because onResume
            // fetches again when the user returns.
            startActivity(Intent(this, LinkPhoneActivity::class.java))
        }

        // ==========================================
        // 3. زر تسجيل الخروج
        // ==========================================
        findViewById<Button>(R.id.btn_settings_logout).setOnClickListener {
            auth.signOut()
            val intent = Intent(this, MainActivity::class.java)
            // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so
            // Back cannot return to screens that assumed a signed-in user.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    // كلما عاد للصفحة، يقوم بتحديث البيانات من السيرفر
    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so this single call covers both the first display and
        // every later return.
        fetchUserDataFromMySQL()
    }

    private fun fetchUserDataFromMySQL() {
        val currentUser = auth.currentUser ?: return
        val uid = currentUser.uid

        val json = JSONObject()
        json.put("uid", uid)
        val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

        // A new OkHttpClient is built for each call; enqueue delivers the callbacks on a
        // background thread, which is why each UI change is wrapped in runOnUiThread.
        OkHttpClient().newCall(Request.Builder().url(GET_USER_URL).post(body).build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread { Toast.makeText(this@SettingsActivity, "فشل الاتصال", Toast.LENGTH_SHORT).show() }
                }
                override fun onResponse(call: Call, response: Response) {
                    // The body is read on the background thread before switching threads; a
                    // missing body becomes "", which finds no '{' and updates nothing.
                    val responseText = response.body?.string() ?: ""
                    runOnUiThread {
                        try {
                            // Only the text from the first '{' to the last '}' is parsed, so extra
                            // output around the JSON is ignored, e.g. "x{\"status\":\"success\"}y"
                            // yields the braced part.
                            val start = responseText.indexOf("{")
                            val end = responseText.lastIndexOf("}")
                            if (start >= 0 && end >= 0) {
                                val jsonOnly = responseText.substring(start, end + 1)
                                val responseJson = JSONObject(jsonOnly)

                                // Any other status, or none, leaves the views as they were and
                                // shows no message.
                                if (responseJson.optString("status") == "success") {
                                    // تحديث الاسم من السيرفر مباشرة
                                    tvName.text = responseJson.optString("name")

                                    // معالجة رقم الهاتف الديناميكي
                                    val phone = responseJson.optString("phone")
                                    // optString gives "" for a missing key and the text "null" for
                                    // a JSON null, so both count as no linked phone.
                                    if (phone.isEmpty() || phone == "null") {
                                        tvPhone.text = "غير مربوط (مطلوب للسحب)"
                                        tvPhone.setTextColor(Color.parseColor("#F57C00")) // تحذير برتقالي
                                        btnLinkPhone.visibility = View.VISIBLE
                                    } else {
                                        tvPhone.text = phone
                                        tvPhone.setTextColor(Color.parseColor("#4CAF50")) // أخضر
                                        btnLinkPhone.visibility = View.GONE
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Catches JSON that fails to parse after slicing, e.g. a reply like
                            // "}{" where the slice is empty.
                            Toast.makeText(this@SettingsActivity, "خطأ تقني", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }
}
