/*
 * Lets a signed-in user submit a balance recharge request: pick a payment method, enter the amount
 * sent and attach a receipt image, then post them as a multipart form to request_recharge.php on
 * the server. The picker result is kept in selectedImageUri. At submit time getFileFromUri copies
 * it into a cache file, uploadRechargeRequest sends it, and the file is deleted once the call ends
 * either way. The confirm button doubles as the busy indicator: it is disabled with a sending
 * label while a request is in flight and re-enabled on every outcome. A JSON status of success
 * opens DashboardActivity and closes this screen.
 */
package dz.cherily

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONObject

class RechargeActivity : AppCompatActivity() {

    /**
     * Set only by the picker callback and null until an image is chosen. A cancelled pick (null
     * uri) leaves any earlier choice in place.
     */
    private var selectedImageUri: Uri? = null
    /**
     * Assigned in onCreate; the picker and network callbacks use them, which works because those
     * callbacks can only run after onCreate has set them.
     */
    private lateinit var ivReceiptPreview: ImageView
    private lateinit var btnConfirmRecharge: Button

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires. GetContent hands back a content Uri, or null on cancel.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            selectedImageUri = it
            ivReceiptPreview.visibility = View.VISIBLE
            ivReceiptPreview.setImageURI(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)

        findViewById<ImageButton>(R.id.btn_back_recharge).setOnClickListener { finish() }

        val rgPaymentMethods = findViewById<RadioGroup>(R.id.rg_payment_methods)
        val layoutPaymentDetails = findViewById<LinearLayout>(R.id.layout_payment_details)
        val etSentAmount = findViewById<EditText>(R.id.et_sent_amount)
        val btnUpload = findViewById<Button>(R.id.btn_upload_receipt)

        btnConfirmRecharge = findViewById(R.id.btn_confirm_recharge)
        ivReceiptPreview = findViewById(R.id.iv_receipt_preview)

        // Runs only when the checked button changes, so the confirm button's initial state comes
        // from the layout. Choosing rb_cib hides the payment details and disables confirm; any
        // other method shows them and re-enables it.
        rgPaymentMethods.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.rb_cib) {
                layoutPaymentDetails.visibility = View.GONE
                btnConfirmRecharge.isEnabled = false
                btnConfirmRecharge.setBackgroundColor(resources.getColor(android.R.color.darker_gray))
                Toast.makeText(this, "غير متاحة الآن، ستتوفر عما قريب", Toast.LENGTH_LONG).show()
            } else {
                layoutPaymentDetails.visibility = View.VISIBLE
                btnConfirmRecharge.isEnabled = true
                btnConfirmRecharge.setBackgroundColor(Color.parseColor("#4CAF50"))
            }
        }

        btnUpload.setOnClickListener { pickImage.launch("image/*") }

        // Checks run in order: amount, then receipt, then login. The first failure shows a toast
        // and returns without touching the button. The amount is only checked for being non-empty,
        // not parsed as a number.
        btnConfirmRecharge.setOnClickListener {
            val sentAmount = etSentAmount.text.toString().trim()

            if (sentAmount.isEmpty()) {
                Toast.makeText(this, "الرجاء إدخال المبلغ المرسل", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (selectedImageUri == null) {
                Toast.makeText(this, "الرجاء إرفاق صورة الوصل لتأكيد الدفع", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val currentUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
            if (currentUid.isEmpty()) {
                Toast.makeText(this, "الرجاء تسجيل الدخول مجدداً", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disabled before the copy and upload so repeated taps cannot send a second request
            // while one is pending; every path below re-enables it.
            btnConfirmRecharge.isEnabled = false
            btnConfirmRecharge.text = "جاري الإرسال..."

            // The non-null assertion relies on the check above, made on the same main thread with
            // nothing in between that clears the field.
            val fileToUpload = getFileFromUri(selectedImageUri!!)

            if (fileToUpload != null) {
                uploadRechargeRequest(currentUid, sentAmount, fileToUpload)
            } else {
                Toast.makeText(this, "حدث خطأ في قراءة الصورة", Toast.LENGTH_SHORT).show()
                btnConfirmRecharge.isEnabled = true
                btnConfirmRecharge.text = "إرسال طلب الشحن"
            }
        }
    }

    /**
     * A new client is built per request. Fields uid, amount and receipt go as multipart form data,
     * with the receipt declared as image/jpeg and named after the temp file.
     */
    private fun uploadRechargeRequest(uid: String, amount: String, file: File) {
        val client = OkHttpClient()
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("uid", uid)
            .addFormDataPart("amount", amount)
            .addFormDataPart("receipt", file.name, file.asRequestBody("image/jpeg".toMediaTypeOrNull()))
            .build()

        val request = Request.Builder().url("${Api.BASE}request_recharge.php").post(requestBody).build()

        // enqueue runs the call off the main thread and invokes these callbacks on a background
        // thread, so every view update is posted with runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                file.delete()
                runOnUiThread {
                    btnConfirmRecharge.isEnabled = true
                    btnConfirmRecharge.text = "إرسال طلب الشحن"
                    Toast.makeText(this@RechargeActivity, "خطأ في الاتصال بالسيرفر", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read to a string before the temp file is deleted and before
                // switching threads. The HTTP status code is not checked, so only the JSON decides
                // the outcome.
                val resBody = response.body?.string() ?: ""
                file.delete()
                runOnUiThread {
                    btnConfirmRecharge.isEnabled = true
                    btnConfirmRecharge.text = "إرسال طلب الشحن"
                    try {
                        // A body that is not a JSON object throws here and lands in the catch. An
                        // object without status counts as failure because optString returns an
                        // empty string. The message is shown as-is, and is empty if missing.
                        val json = JSONObject(resBody)
                        if (json.optString("status") == "success") {
                            Toast.makeText(this@RechargeActivity, "🎉 " + json.optString("message"), Toast.LENGTH_LONG).show()

                            val intent = Intent(this@RechargeActivity, DashboardActivity::class.java)
                            // CLEAR_TOP brings an existing DashboardActivity in the task to the
                            // front and removes activities above it; finish then closes this
                            // screen.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)
                            finish()
                        } else {
                            Toast.makeText(this@RechargeActivity, "⚠️ " + json.optString("message"), Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@RechargeActivity, "خطأ في معالجة البيانات", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    // Copies the picked image into a temp file in the cache dir so it can be uploaded
    private fun getFileFromUri(uri: Uri): File? {
        // If openInputStream returns null, the method returns null without creating a file.
        // createTempFile puts a unique number between prefix and suffix, for example
        // receipt_temp123.jpg in cacheDir. Both streams are closed by use. Any exception yields
        // null, so the caller shows a read-error toast and re-enables the button.
        return try {
            val inputStream = contentResolver.openInputStream(uri) ?: return null
            val tempFile = File.createTempFile("receipt_temp", ".jpg", cacheDir)
            inputStream.use {
                FileOutputStream(tempFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            tempFile
        } catch (e: Exception) { e.printStackTrace(); null }
    }
}
