/*
 * Shows the signed-in user's affiliate links in a scrolling list. On creation the activity binds
 * its views and calls fetchMyLinks, which posts the Firebase user's uid as JSON to a server
 * script. OkHttp delivers the reply on a background thread, and every view change is posted back
 * with runOnUiThread. A reply whose status is "success" is turned into AffiliateLinkModel rows for
 * AffiliateLinksAdapter; any other outcome hides the progress bar and shows a toast.
 */
package dz.cherily

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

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

class MyLinksActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var rvLinks: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvNoLinks: TextView

    /**
     * Built once per instance by appending the script name to Api.BASE.
     */
    private val GET_LINKS_URL = "${Api.BASE}get_my_links.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_links)

        auth = FirebaseAuth.getInstance()

        rvLinks = findViewById(R.id.rv_my_links)
        progressBar = findViewById(R.id.progress_links)
        tvNoLinks = findViewById(R.id.tv_no_links)

        rvLinks.layoutManager = LinearLayoutManager(this)

        findViewById<ImageButton>(R.id.btn_back_links).setOnClickListener { finish() }

        // Runs on every creation, so a recreated activity, such as after rotation, requests the
        // list again.
        fetchMyLinks()
    }

    private fun fetchMyLinks() {
        val user = auth.currentUser
        // Without a signed-in user there is no uid to send, so the activity closes; the return
        // stops a request from being built.
        if (user == null) {
            Toast.makeText(this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val jsonData = JSONObject()
        jsonData.put("uid", user.uid)

        val client = OkHttpClient()
        val jsonMediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = jsonData.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder().url(GET_LINKS_URL).post(requestBody).build()

        // enqueue returns at once, and the callbacks run off the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    // Every outcome hides the progress bar, so the spinner never stays up.
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@MyLinksActivity, "فشل الاتصال بالإنترنت", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the background thread, and a null body becomes "". That
                // empty string then falls into the server-error branch even for a 200 reply.
                val responseData = response.body?.string() ?: ""
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful && responseData.isNotEmpty()) {
                        try {
                            // Only the span from the first "{" to the last "}" is parsed, so text
                            // around the object is dropped. For example,
                            // "warning{\"status\":\"success\"}\n" yields just the object. If
                            // either brace is missing, nothing is shown.
                            val jsonStart = responseData.indexOf("{")
                            val jsonEnd = responseData.lastIndexOf("}")
                            if (jsonStart >= 0 && jsonEnd >= 0) {
                                val cleanJson = responseData.substring(jsonStart, jsonEnd + 1)
                                val jsonObject = JSONObject(cleanJson)

                                if (jsonObject.optString("status") == "success") {
                                    // Throws if "data" is absent; the catch below turns that into
                                    // a read-error toast.
                                    val dataArray = jsonObject.getJSONArray("data")
                                    val linksList = mutableListOf<AffiliateLinkModel>()

                                    for (i in 0 until dataArray.length()) {
                                        val item = dataArray.getJSONObject(i)
                                        // optString gives "" when a key is missing, so each row is
                                        // still built.
                                        val code = item.optString("affiliate_code")
                                        val date = item.optString("created_date")
                                        // التقاط الإحصائيات المحسوبة من السيرفر (أو وضع 0 كقيمة افتراضية)
                                        val clicks = item.optString("clicks", "0")
                                        val earnings = item.optString("earnings", "0.00")

                                        linksList.add(AffiliateLinkModel(code, date, clicks, earnings))
                                    }

                                    // An empty array leaves the adapter unset and shows only the
                                    // empty-state text.
                                    if (linksList.isEmpty()) {
                                        tvNoLinks.visibility = View.VISIBLE
                                    } else {
                                        val adapter = AffiliateLinksAdapter(linksList, this@MyLinksActivity)
                                        rvLinks.adapter = adapter
                                    }
                                } else {
                                    // Shows the server's "message", or the fallback text when it
                                    // has none.
                                    Toast.makeText(this@MyLinksActivity, jsonObject.optString("message", "حدث خطأ"), Toast.LENGTH_SHORT).show()
                                }
                            }
                        } catch (e: Exception) {
                            // Catches every JSON failure from the parsing above.
                            Toast.makeText(this@MyLinksActivity, "خطأ في قراءة البيانات", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Reached for a non-2xx reply or an empty body; a 500, for example, shows
                        // its code.
                        Toast.makeText(this@MyLinksActivity, "خطأ سيرفر: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }
}
