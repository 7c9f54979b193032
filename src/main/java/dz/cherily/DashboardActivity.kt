/*
 * Main screen for a signed-in user. It loads the user's name and balance, accepts either a product
 * link or a six-character code, and opens the other screens. onCreate starts fetchUserData right
 * away, then wires up logout, the check button and the grid cards. The check button validates
 * input locally and passes it to sendOrderToServer. That method posts the uid and input, and on an
 * accepted status opens ProductDetailsActivity, passing details as Intent extras. Both network
 * methods read the body on the worker thread and cut out the text between the outermost braces
 * before building a JSONObject.
 */
package dz.cherily

import android.content.Intent
import android.os.Bundle
import android.util.Log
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
import org.json.JSONObject
import java.io.IOException
import okhttp3.Response

class DashboardActivity : AppCompatActivity() {

    private val SUBMIT_ORDER_URL = "${Api.BASE}submit_order.php"
    private val GET_USER_URL = "${Api.BASE}get_user_data.php"
    /**
     * Set in onCreate before fetchUserData runs and before any listener can fire.
     */
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        auth = FirebaseAuth.getInstance()
        // Must run after setContentView because fetchUserData looks up the username and balance
        // views itself.
        fetchUserData()

        val btnLogout = findViewById<ImageButton>(R.id.btn_logout)
        btnLogout.setOnClickListener {
            // The user is signed out before MainActivity starts, and this activity finishes so
            // Back cannot return to the dashboard.
            auth.signOut()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        val etLink = findViewById<EditText>(R.id.et_product_link)
        val btnCheck = findViewById<Button>(R.id.btn_check_price)

        btnCheck.setOnClickListener {
            val input = etLink.text.toString().trim()

            // التحقق لقبول الرابط أو الكود
            if (input.isEmpty()) {
                etLink.error = "الرجاء إدخال الرابط أو الكود"
                return@setOnClickListener
            }

            // A link passes by containing either store domain, case-insensitively. A code must be
            // exactly six ASCII letters or digits: "Ab12C9" passes, while "Ab12C" or "Ab12C9!" do
            // not. Passing either check is enough.
            val isValidLink = input.contains("aliexpress.com", ignoreCase = true) || input.contains("temu.com", ignoreCase = true)
            // التحقق إذا كان كود خالصاً من 6 أحرف/أرقام
            val isValidCode = input.matches(Regex("^[a-zA-Z0-9]{6}$"))

            if (!isValidLink && !isValidCode) {
                etLink.error = "مسموح فقط بروابط Aliexpress/Temu أو كود من 6 خانات (حروف وأرقام)"
                Toast.makeText(this, "تأكد من صحة الرابط أو الكود", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // الإرسال للسيرفر
            sendOrderToServer(input)
        }

        setupGridButtons()
    }

    /**
     * Returns silently with no signed-in user. It shows the Firebase display name at once, then
     * replaces name and balance only when the server answers "success". A non-2xx code, an empty
     * body or any other status leaves the screen as it was, with no message.
     */
    private fun fetchUserData() {
        val currentUser = auth.currentUser ?: return
        val tvUsername = findViewById<TextView>(R.id.tv_username)
        val tvBalance = findViewById<TextView>(R.id.tv_balance)

        // displayName can be null, so a fixed fallback label is shown until the server reply
        // arrives.
        tvUsername.text = currentUser.displayName ?: "مستخدم"

        val json = JSONObject().apply { put("uid", currentUser.uid) }
        val client = OkHttpClient()
        val requestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(GET_USER_URL).post(requestBody).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@DashboardActivity, "فشل الاتصال: ${e.message}", Toast.LENGTH_LONG).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                // Read on the worker thread, since string() blocks and can be consumed only once;
                // the UI thread only parses the text.
                val res = response.body?.string() ?: ""
                if (response.isSuccessful && res.isNotEmpty()) {
                    runOnUiThread {
                        try {
                            val start = res.indexOf("{")
                            val end = res.lastIndexOf("}")
                            if (start >= 0 && end >= 0) {
                                val jsonObj = JSONObject(res.substring(start, end + 1))
                                if (jsonObj.optString("status") == "success") {
                                    tvUsername.text = jsonObj.optString("name")
                                    // optString gives "" for a missing key, so an absent balance
                                    // shows only the currency suffix.
                                    tvBalance.text = "${jsonObj.optString("balance")} د.ج"
                                }
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@DashboardActivity, "خطأ تقني: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Returns with no message when no user is signed in; otherwise it submits the link or code and
     * routes on the returned status.
     */
    private fun sendOrderToServer(link: String) {
        val currentUser = auth.currentUser ?: return
        // Shown before the request starts, as the only sign that work is in progress.
        Toast.makeText(this, "جاري التحقق...", Toast.LENGTH_SHORT).show()

        val json = JSONObject().apply {
            put("uid", currentUser.uid)
            put("link", link) // هنا سيذهب الرابط أو الكود
        }

        val client = OkHttpClient()
        val requestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(SUBMIT_ORDER_URL).post(requestBody).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@DashboardActivity, "فشل الاتصال: ${e.message}", Toast.LENGTH_LONG).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                val rawResult = response.body?.string() ?: ""

                runOnUiThread {
                    if (response.isSuccessful && rawResult.isNotEmpty()) {
                        try {
                            val start = rawResult.indexOf("{")
                            val end = rawResult.lastIndexOf("}")

                            if (start >= 0 && end >= 0) {
                                val jsonString = rawResult.substring(start, end + 1)
                                val jsonObject = JSONObject(jsonString)
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")

                                // All three statuses open the details screen with the original
                                // input and the status. Any other value shows the server's message
                                // instead.
                                if (status == "success" || status == "found" || status == "duplicate") {
                                    // تمرير البيانات لصفحة التفاصيل
                                    val intent = Intent(this@DashboardActivity, ProductDetailsActivity::class.java)
                                    intent.putExtra("LINK_URL", link)
                                    intent.putExtra("STATUS", status)

                                    // نستخرج المنتج فقط في حالة الـ found
                                    if (status == "found") {
                                        val productObj = jsonObject.getJSONObject("product")
                                        intent.putExtra("PRODUCT_NAME", productObj.optString("name"))
                                        intent.putExtra("PRODUCT_PRICE", productObj.optString("price"))
                                        intent.putExtra("PRODUCT_IMAGE", productObj.optString("image_url"))

                                        // الألوان والقياسات
                                        intent.putExtra("PRODUCT_COLORS", productObj.optString("colors"))
                                        intent.putExtra("PRODUCT_SIZES", productObj.optString("sizes"))
                                    }

                                    startActivity(intent)
                                    // The field is cleared only after navigation starts, so on any
                                    // error the input stays for a retry.
                                    findViewById<EditText>(R.id.et_product_link).text.clear()
                                } else {
                                    Toast.makeText(this@DashboardActivity, message, Toast.LENGTH_LONG).show()
                                }

                            } else {
                                // The full raw body is logged to help diagnose responses that
                                // contain no JSON object.
                                Log.e("PARSING_ERROR", "No JSON found in: $rawResult")
                                Toast.makeText(this@DashboardActivity, "خطأ في السيرفر", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Log.e("PARSING_ERROR", "Data: $rawResult")
                            Log.e("PARSING_EXCEPTION", e.toString())
                            Toast.makeText(this@DashboardActivity, "خطأ تقني: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // Covers a non-2xx code and a successful response with an empty body.
                        Toast.makeText(this@DashboardActivity, "خطأ سيرفر: ${response.code}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Each card opens one screen without finishing the dashboard, so Back returns here.
     */
    private fun setupGridButtons() {
        val cardOrders = findViewById<CardView>(R.id.card_orders)
        val cardAffiliate = findViewById<CardView>(R.id.card_affiliate)
        val cardSettings = findViewById<CardView>(R.id.card_settings)
        val cardContact = findViewById<CardView>(R.id.card_contact)

        cardOrders.setOnClickListener { startActivity(Intent(this, OrdersActivity::class.java)) }
        cardAffiliate.setOnClickListener { startActivity(Intent(this, AffiliateProgramActivity::class.java)) }
        cardContact.setOnClickListener { startActivity(Intent(this, ContactActivity::class.java)) }
        cardSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
    }
}
