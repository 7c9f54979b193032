/*
 * Shows the affiliate program hub. Three cards open the create, my-links and withdraw screens, and
 * a back button closes the hub. onCreate only sets up auth and click handlers. Each onResume,
 * including the first one after onCreate, posts the signed-in user's uid to get_user_data.php.
 * When the reply's status is "success", the returned balance is written into the total earnings
 * text.
 */
package dz.cherily

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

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

class AffiliateProgramActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Built when the activity is constructed; the script name is appended to Api.BASE with no
     * separator added.
     */
    private val GET_USER_URL = "${Api.BASE}get_user_data.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_affiliate_program)

        auth = FirebaseAuth.getInstance()

        findViewById<ImageButton>(R.id.btn_back_affiliate).setOnClickListener { finish() }

        findViewById<CardView>(R.id.card_add_product).setOnClickListener {
            val intent = Intent(this, CreateAffiliateActivity::class.java)
            startActivity(intent)
        }

        findViewById<CardView>(R.id.card_my_links).setOnClickListener {
            val intent = Intent(this, MyLinksActivity::class.java)
            startActivity(intent)
        }

        findViewById<CardView>(R.id.card_earnings_details).setOnClickListener {
            val intent = Intent(this, WithdrawEarningsActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Refreshing here rather than in onCreate updates the total each time the user comes back from
     * one of the screens opened by the cards.
     */
    override fun onResume() {
        super.onResume()
        // جلب الأرباح من السيرفر وتحديث الواجهة
        fetchAffiliateEarnings()
    }

    private fun fetchAffiliateEarnings() {
        // With no signed-in user, nothing is requested and the earnings text keeps what it already
        // shows.
        val currentUser = auth.currentUser ?: return
        val tvTotalEarnings = findViewById<TextView>(R.id.tv_total_earnings)

        val json = JSONObject().apply {
            put("uid", currentUser.uid)
        }

        // A new client is created for each refresh.
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(GET_USER_URL)
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        client.newCall(request).enqueue(object : Callback {
            // OkHttp calls this off the main thread, so the toast is posted to the UI thread.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@AffiliateProgramActivity, "فشل الاتصال", Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read here, on the background thread. A missing body becomes an empty
                // string and is then ignored like an unsuccessful response, with no message shown.
                val bodyString = response.body?.string() ?: ""
                if (response.isSuccessful && bodyString.isNotEmpty()) {
                    runOnUiThread {
                        try {
                            // Anything before the first brace and after the last one is dropped.
                            // For example, a body of `x{"status":"success","balance":"120.50"}`
                            // parses to the object alone, and the text becomes "120.50 د.ج". Any
                            // parse error falls to the catch below.
                            val jsonStart = bodyString.indexOf("{")
                            val jsonEnd = bodyString.lastIndexOf("}")
                            if (jsonStart >= 0 && jsonEnd >= 0) {
                                val cleanJson = bodyString.substring(jsonStart, jsonEnd + 1)
                                val data = JSONObject(cleanJson)
                                // Any other status leaves the displayed total unchanged. If
                                // balance is missing, "0.00" is shown.
                                if (data.optString("status") == "success") {
                                    tvTotalEarnings.text = "${data.optString("balance", "0.00")} د.ج"
                                }
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@AffiliateProgramActivity, "خطأ تقني", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }
}
