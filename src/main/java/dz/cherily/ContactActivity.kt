/*
 * Contact screen with four actions: dial a support number, open social pages, send a typed message
 * to the server, and go back. The send button rejects blank text, then disables itself and shows a
 * sending label. sendMessageToServer then posts the uid and the message as JSON to
 * submit_message.php. Each outcome path calls resetButton, whether there is no user, a network
 * failure or any kind of response. The input is cleared only when the reply's status is "success".
 */
package dz.cherily

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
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

class ContactActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private val SUBMIT_MESSAGE_URL = "${Api.BASE}submit_message.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        auth = FirebaseAuth.getInstance()

        findViewById<ImageButton>(R.id.btn_back_contact).setOnClickListener { finish() }


        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        findViewById<CardView>(R.id.card_call_support).setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:055555")
            startActivity(intent)
        }


        findViewById<ImageButton>(R.id.btn_facebook).setOnClickListener { openLink("https://www.facebook.com/your_page") }
        findViewById<ImageButton>(R.id.btn_instagram).setOnClickListener { openLink("https://www.instagram.com/your_page") }
        findViewById<ImageButton>(R.id.btn_youtube).setOnClickListener { openLink("https://www.youtube.com/your_channel") }
        findViewById<ImageButton>(R.id.btn_telegram).setOnClickListener { openLink("https://t.me/your_telegram") }


        val etMessage = findViewById<EditText>(R.id.et_message)
        val btnSend = findViewById<Button>(R.id.btn_send_message)

        btnSend.setOnClickListener {
            // Trimming makes whitespace-only input count as empty.
            val messageText = etMessage.text.toString().trim()

            if (messageText.isEmpty()) {
                etMessage.error = "الرجاء كتابة رسالة أولاً"
                return@setOnClickListener
            }


            // Disabling the button before the request blocks a second send while one is pending.
            // resetButton undoes this on every outcome.
            btnSend.isEnabled = false
            btnSend.text = "جاري الإرسال..."


            sendMessageToServer(messageText, etMessage, btnSend)
        }
    }


    /**
     * The views are passed in so the asynchronous callback can re-enable the button and clear the
     * input.
     */
    private fun sendMessageToServer(message: String, editText: EditText, button: Button) {
        val currentUser = auth.currentUser
        // There is no callback on this path, so the button must be reset here or it would stay
        // disabled.
        if (currentUser == null) {
            Toast.makeText(this, "يجب تسجيل الدخول أولاً", Toast.LENGTH_SHORT).show()
            resetButton(button)
            return
        }

        val json = JSONObject().apply {
            put("uid", currentUser.uid)
            put("message", message)
        }

        // A new client is created for each send.
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(SUBMIT_MESSAGE_URL)
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // onFailure runs off the main thread, so both the toast and the button reset are
                // posted to the UI thread.
                runOnUiThread {
                    Toast.makeText(this@ContactActivity, "فشل الاتصال بالإنترنت", Toast.LENGTH_SHORT).show()
                    resetButton(button)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the background thread before switching threads. A null body
                // becomes an empty string.
                val bodyString = response.body?.string() ?: ""
                runOnUiThread {
                    // Resetting first means every branch below leaves the button usable again,
                    // including parse errors.
                    resetButton(button)
                    if (response.isSuccessful && bodyString.isNotEmpty()) {
                        try {
                            // Text outside the outermost braces is discarded before parsing, as in
                            // the affiliate earnings fetch.
                            val jsonStart = bodyString.indexOf("{")
                            val jsonEnd = bodyString.lastIndexOf("}")
                            if (jsonStart >= 0 && jsonEnd >= 0) {
                                val cleanJson = bodyString.substring(jsonStart, jsonEnd + 1)
                                val data = JSONObject(cleanJson)
                                val status = data.optString("status")
                                // optString returns an empty string when "message" is absent, so
                                // the toast can be blank.
                                val msg = data.optString("message")

                                // Any status other than "success" keeps the typed text so the user
                                // can send it again.
                                if (status == "success") {

                                    Toast.makeText(this@ContactActivity, msg, Toast.LENGTH_LONG).show()
                                    editText.text.clear()
                                } else {

                                    Toast.makeText(this@ContactActivity, msg, Toast.LENGTH_LONG).show()
                                }
                            } else {
                                // Reached when the body holds no brace at all.
                                Toast.makeText(this@ContactActivity, "خطأ في السيرفر", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@ContactActivity, "خطأ في قراءة البيانات", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Covers non-2xx codes and also a 2xx reply with an empty body, which
                        // shows its code, for example "خطأ: 200".
                        Toast.makeText(this@ContactActivity, "خطأ: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Restores the enabled state and label that the send click replaced.
     */
    private fun resetButton(button: Button) {
        button.isEnabled = true
        button.text = "إرسال الرسالة"
    }

    /**
     * Hands the URL to an app that handles ACTION_VIEW for it.
     */
    private fun openLink(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
