/*
 * Lets a signed-in user request a withdrawal of their balance to a RIP account. onCreate sets a
 * first phone gate from the Firebase user's phone number, then fetchBalance asks the server for
 * balance and phone; that reply overrides the gate and stores currentBalance. The submit click
 * checks the inputs against these two fields and then calls sendWithdrawalRequest, which posts the
 * request and, on success, fetches the balance again and clears the amount. Both fields are
 * written only inside runOnUiThread blocks and read by the click handler on the same thread.
 */
package dz.cherily

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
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

class WithdrawEarningsActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Stays 0.0 until fetchBalance succeeds, so until then every positive amount fails the balance
     * check.
     */
    private var currentBalance: Double = 0.0
    /**
     * Set first from the Firebase phone number, then replaced by whatever the server reports in
     * fetchBalance.
     */
    private var isPhoneVerified: Boolean = false

    private val GET_USER_URL = "${Api.BASE}get_user_data.php"
    // رابط إرسال طلب السحب
    private val SUBMIT_WITHDRAW_URL = "${Api.BASE}request_withdrawal.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_earnings)

        auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser

        findViewById<ImageButton>(R.id.btn_back_withdraw).setOnClickListener { finish() }

        val layoutPhoneWarning = findViewById<LinearLayout>(R.id.layout_phone_warning)
        val btnSubmitWithdraw = findViewById<Button>(R.id.btn_submit_withdraw)

        // Initial gate only: when Firebase has a phone the button keeps its layout state;
        // otherwise it is disabled and dimmed until the server reports a phone.
        if (currentUser != null && !currentUser.phoneNumber.isNullOrEmpty()) {
            isPhoneVerified = true
            layoutPhoneWarning.visibility = View.GONE
        } else {
            isPhoneVerified = false
            layoutPhoneWarning.visibility = View.VISIBLE
            btnSubmitWithdraw.isEnabled = false
            btnSubmitWithdraw.alpha = 0.5f
        }

        // Called after the local gate so the server's answer, arriving later, wins.
        fetchBalance()

        // ==========================================
        // زر تقديم طلب السحب
        // ==========================================
        val etFullName = findViewById<EditText>(R.id.et_full_name)
        val etRip = findViewById<EditText>(R.id.et_rip_number)
        val etAmount = findViewById<EditText>(R.id.et_withdraw_amount)

        btnSubmitWithdraw.setOnClickListener {

            // 1. التحقق الأمني الأول: رقم الهاتف مربوط أم لا؟
            if (!isPhoneVerified) {
                Toast.makeText(this, "يجب ربط رقم هاتفك أولاً!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 2. جلب البيانات من شاشة السحب
            val name = etFullName.text.toString().trim()
            val rip = etRip.text.toString().trim()
            val amountStr = etAmount.text.toString().trim()

            // 3. التحقق من ملء الحقول
            if (name.isEmpty() || rip.isEmpty() || amountStr.isEmpty()) {
                Toast.makeText(this, "الرجاء ملء جميع الحقول", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 4. التحقق من طول رقم RIP (20 رقماً على الأقل)
            if (rip.length < 20) {
                etRip.error = "رقم الـ RIP يجب أن يتكون من 20 رقماً"
                return@setOnClickListener
            }

            // 5. التحقق من أن المبلغ المطلوب موجب وأقل من أو يساوي رصيده الحقيقي
            val amount = amountStr.toDoubleOrNull() ?: 0.0
            if (amount <= 0) {
                etAmount.error = "المبلغ غير صحيح"
                return@setOnClickListener
            }
            // Compared with the last fetched balance, e.g. with 1500.0 an amount of 1500 passes
            // and 1500.01 fails.
            if (amount > currentBalance) {
                etAmount.error = "رصيدك غير كافٍ"
                return@setOnClickListener
            }

            // Disabled so repeated taps send no second request; both callbacks of
            // sendWithdrawalRequest turn it back on.
            btnSubmitWithdraw.isEnabled = false
            btnSubmitWithdraw.text = "جاري الإرسال..."

            // إرسال الطلب
            sendWithdrawalRequest(name, rip, amount, btnSubmitWithdraw)
        }
    }

    // دالة جلب الرصيد والهاتف
    private fun fetchBalance() {
        // Views are looked up here because this runs both from onCreate and again after a
        // successful request.
        val currentUser = auth.currentUser ?: return
        val uid = currentUser.uid
        val tvBalance = findViewById<TextView>(R.id.tv_available_balance)
        val layoutPhoneWarning = findViewById<LinearLayout>(R.id.layout_phone_warning)
        val btnSubmitWithdraw = findViewById<Button>(R.id.btn_submit_withdraw)

        val json = JSONObject()
        json.put("uid", uid)
        val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

        OkHttpClient().newCall(Request.Builder().url(GET_USER_URL).post(body).build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread { Toast.makeText(this@WithdrawEarningsActivity, "فشل الاتصال", Toast.LENGTH_SHORT).show() }
                }
                override fun onResponse(call: Call, response: Response) {
                    val responseText = response.body?.string() ?: ""
                    runOnUiThread {
                        try {
                            val start = responseText.indexOf("{")
                            val end = responseText.lastIndexOf("}")
                            if (start >= 0 && end >= 0) {
                                val jsonOnly = responseText.substring(start, end + 1)
                                val responseJson = JSONObject(jsonOnly)
                                if (responseJson.optString("status") == "success") {
                                    // Read as a string then parsed, so a numeric or a string
                                    // balance both work; unparseable text gives 0.0.
                                    currentBalance = responseJson.optString("balance", "0.0").toDoubleOrNull() ?: 0.0
                                    // Shows the Double's own formatting, e.g. a balance of 1500
                                    // appears as "1500.0" followed by the currency suffix.
                                    tvBalance.text = "$currentBalance د.ج"

                                    val phone = responseJson.optString("phone")
                                    if (phone.isEmpty() || phone == "null") {
                                        isPhoneVerified = false
                                        layoutPhoneWarning.visibility = View.VISIBLE
                                        btnSubmitWithdraw.isEnabled = false
                                        btnSubmitWithdraw.alpha = 0.5f
                                    } else {
                                        isPhoneVerified = true
                                        layoutPhoneWarning.visibility = View.GONE
                                        // Unlike the onCreate path, this branch re-enables the
                                        // button and restores full opacity.
                                        btnSubmitWithdraw.isEnabled = true
                                        btnSubmitWithdraw.alpha = 1.0f
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@WithdrawEarningsActivity, "خطأ تقني", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }

    // دالة إرسال طلب السحب
    private fun sendWithdrawalRequest(name: String, rip: String, amount: Double, btn: Button) {
        val currentUser = auth.currentUser ?: return
        val json = JSONObject().apply {
            put("uid", currentUser.uid)
            put("name", name)
            put("rip", rip)
            // Sent as a JSON number, not the typed text.
            put("amount", amount)
        }
        val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

        OkHttpClient().newCall(Request.Builder().url(SUBMIT_WITHDRAW_URL).post(body).build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        // Restores the button so the user can retry after a network failure.
                        btn.isEnabled = true
                        btn.text = "تقديم طلب السحب"
                        Toast.makeText(this@WithdrawEarningsActivity, "فشل الاتصال", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    val responseText = response.body?.string() ?: ""
                    runOnUiThread {
                        // Restored before parsing, so every reply, including one that fails to
                        // parse, re-enables the button; a following fetchBalance can disable it
                        // again if no phone is reported.
                        btn.isEnabled = true
                        btn.text = "تقديم طلب السحب"
                        try {
                            val start = responseText.indexOf("{")
                            val end = responseText.lastIndexOf("}")
                            if (start >= 0 && end >= 0) {
                                val jsonOnly = responseText.substring(start, end + 1)
                                val responseJson = JSONObject(jsonOnly)
                                val status = responseJson.optString("status")
                                val message = responseJson.optString("message")

                                // The server's message is shown in both branches; only success
                                // also refreshes the balance and clears the amount.
                                if (status == "success") {
                                    Toast.makeText(this@WithdrawEarningsActivity, message, Toast.LENGTH_LONG).show()
                                    // تحديث الرصيد ومسح حقل المبلغ
                                    fetchBalance()
                                    // Only the amount is cleared; name and RIP stay for a later
                                    // request.
                                    findViewById<EditText>(R.id.et_withdraw_amount).text.clear()
                                } else {
                                    Toast.makeText(this@WithdrawEarningsActivity, message, Toast.LENGTH_LONG).show()
                                }
                            }
                        } catch (e: Exception) {
                            // Catches JSON that fails to parse; the button was already restored
                            // above.
                            Toast.makeText(this@WithdrawEarningsActivity, "خطأ تقني", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }
}
