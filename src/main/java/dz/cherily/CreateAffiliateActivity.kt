/*
 * Lets a signed-in user send a product link to the server and copy back the code it returns. The
 * generate button checks the input, disables itself and hides any earlier result, then hands off
 * to generateAffiliateCode. That method posts the Firebase uid and the link as JSON on a
 * background call. Every outcome re-enables the button on the UI thread, and only a "success"
 * status fills the code text and shows the result card. The copy button reads whatever the code
 * TextView holds at that moment.
 */
package dz.cherily

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.firebase.auth.FirebaseAuth
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class CreateAffiliateActivity : AppCompatActivity() {

    /**
     * Api.BASE is prefixed directly with no separator added, so the path joins exactly as BASE
     * ends.
     */
    private val CREATE_LINK_URL = "${Api.BASE}create_affiliate_link.php"
    /**
     * Assigned in onCreate before any listener exists, so every click handler and callback sees it
     * initialised.
     */
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_affiliate)

        auth = FirebaseAuth.getInstance()

        // الربط بالواجهة
        findViewById<ImageButton>(R.id.btn_back_create).setOnClickListener { finish() }
        val etOriginalLink = findViewById<EditText>(R.id.et_original_link)
        val btnGenerate = findViewById<Button>(R.id.btn_generate_link)
        val cardResult = findViewById<CardView>(R.id.card_result)
        val tvGeneratedCode = findViewById<TextView>(R.id.tv_generated_code)
        val btnCopyCode = findViewById<Button>(R.id.btn_copy_code)

        btnGenerate.setOnClickListener {
            // Trimming makes whitespace-only input count as empty.
            val link = etOriginalLink.text.toString().trim()

            if (link.isEmpty()) {
                etOriginalLink.error = "الرجاء وضع رابط المنتج أولاً"
                return@setOnClickListener
            }

            // التحقق إذا كان الرابط يحتوي على كلمة aliexpress أو temu
            if (!link.contains("aliexpress.com", ignoreCase = true) && !link.contains("temu.com", ignoreCase = true)) {
                etOriginalLink.error = "يدعم روابط Aliexpress و Temu فقط"
                return@setOnClickListener
            }

            // تغيير شكل الزر أثناء التحميل
            btnGenerate.isEnabled = false
            btnGenerate.text = "جاري التوليد..."
            // Hiding the card keeps a previous code from showing while the new request runs or
            // after it fails.
            cardResult.visibility = View.GONE

            generateAffiliateCode(link, btnGenerate, cardResult, tvGeneratedCode)
        }

        btnCopyCode.setOnClickListener {
            val code = tvGeneratedCode.text.toString()
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Affiliate Code", code)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "تم نسخ الكود التسويقي بنجاح!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns early, restoring the button, when no Firebase user is signed in; otherwise it posts
     * {"uid","link"} and handles the reply asynchronously.
     */
    private fun generateAffiliateCode(link: String, btn: Button, cardResult: CardView, tvCode: TextView) {
        val currentUser = auth.currentUser
        if (currentUser == null) {
            Toast.makeText(this, "سجل الدخول أولاً", Toast.LENGTH_SHORT).show()
            btn.isEnabled = true
            btn.text = "توليد الكود التسويقي"
            return
        }

        val json = JSONObject().apply {
            put("uid", currentUser.uid)
            put("link", link)
        }

        val client = OkHttpClient()
        val requestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder().url(CREATE_LINK_URL).post(requestBody).build()

        // enqueue runs the callbacks on an OkHttp worker thread, so all view and Toast work is
        // wrapped in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@CreateAffiliateActivity, "فشل الاتصال بالإنترنت", Toast.LENGTH_SHORT).show()
                    btn.isEnabled = true
                    btn.text = "توليد الكود التسويقي"
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the worker thread because string() does blocking I/O and can
                // be consumed only once; a null body becomes "" and takes the error-code branch.
                val rawResult = response.body?.string() ?: ""
                runOnUiThread {
                    // Restored before parsing so the button comes back on every response, whatever
                    // the parse result.
                    btn.isEnabled = true
                    btn.text = "توليد الكود التسويقي"

                    if (response.isSuccessful && rawResult.isNotEmpty()) {
                        try {
                            // Slicing from the first "{" to the last "}" drops any text the server
                            // prints around the JSON. For example,
                            // "notice\n{"status":"success","code":"X"}\n" yields just the braces
                            // part. If the last "}" comes before the first "{", substring throws
                            // and the catch shows the generic error.
                            val start = rawResult.indexOf("{")
                            val end = rawResult.lastIndexOf("}")

                            if (start >= 0 && end >= 0) {
                                val jsonString = rawResult.substring(start, end + 1)
                                val jsonObject = JSONObject(jsonString)

                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")

                                // Only an exact "success" shows the card. Any other status,
                                // including "" when the key is absent, shows the server's message
                                // as a long toast.
                                if (status == "success") {
                                    tvCode.text = jsonObject.optString("code")
                                    cardResult.visibility = View.VISIBLE
                                    Toast.makeText(this@CreateAffiliateActivity, message, Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(this@CreateAffiliateActivity, message, Toast.LENGTH_LONG).show()
                                }
                            } else {
                                Toast.makeText(this@CreateAffiliateActivity, "خطأ في بيانات السيرفر", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@CreateAffiliateActivity, "حدث خطأ غير متوقع", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Reached for a non-2xx code or an empty body, so a 200 with no body shows
                        // code 200.
                        Toast.makeText(this@CreateAffiliateActivity, "رمز الخطأ: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }
}
