/*
 * Collects a delivery address for one product passed in through intent extras, posts the order to
 * the server, and hands the outcome to OrderResultActivity. onCreate first fills the product
 * summary, then loads wilaya and baladiya names from a bundled JSON asset into wilayasList and
 * wilayaBaladiyaMap, and only then builds the wilaya dropdown around that list. Picking a wilaya
 * refills the baladiya dropdown from the map. The checkout button checks the fields, requires a
 * signed-in Firebase user, disables itself and sends a JSON body with OkHttp. The callbacks switch
 * back to the UI thread to re-enable the button and either show a toast or open the result screen
 * and close this one.
 */
package dz.cherily

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import java.io.IOException
import java.io.InputStreamReader
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class OrderConfirmationActivity : AppCompatActivity() {

    /**
     * Wilaya names in asset order. The wilaya adapter wraps this same list, so it has to be filled
     * by loadAlgeriaCities before that adapter is created.
     */
    private val wilayasList = mutableListOf<String>()
    /**
     * Wilaya name to its baladiya names. If the asset repeats a wilaya, the last list wins here,
     * but the name appears twice in wilayasList.
     */
    private val wilayaBaladiyaMap = HashMap<String, List<String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_confirmation)

        // 1. استقبال بيانات المنتج
        val productName = intent.getStringExtra("PRODUCT_NAME") ?: "منتج"
        // The price stays a string: it is only displayed and passed on, never parsed, so whatever
        // text arrives shows unchanged here and on the result screen.
        val productPrice = intent.getStringExtra("PRODUCT_PRICE") ?: "0.00"
        val productImage = intent.getStringExtra("PRODUCT_IMAGE") ?: ""
        // Sent as the order's "link" field. It is an empty string when the extra is absent.
        val linkUrl = intent.getStringExtra("LINK_URL") ?: ""

        // 2. ربط عناصر التصميم
        val etPhoneAlt = findViewById<EditText>(R.id.et_phone_alt)
        findViewById<ImageButton>(R.id.btn_back_checkout).setOnClickListener { finish() }
        val tvProductName = findViewById<TextView>(R.id.tv_checkout_product_name)
        val ivProductImage = findViewById<ImageView>(R.id.iv_checkout_product)
        val tvSummaryPrice = findViewById<TextView>(R.id.tv_summary_price)
        val tvSummaryTotal = findViewById<TextView>(R.id.tv_summary_total)
        val autoWilaya = findViewById<AutoCompleteTextView>(R.id.spinner_wilaya)
        val autoBaladiya = findViewById<AutoCompleteTextView>(R.id.spinner_baladiya)
        val etAddress = findViewById<EditText>(R.id.et_address_details)
        val btnFinalCheckout = findViewById<Button>(R.id.btn_final_checkout)

        // 3. ملء بيانات المنتج وإظهار السعر
        tvProductName.text = productName
        tvSummaryPrice.text = "$productPrice د.ج"
        // The total equals the price because this screen adds no fees.
        tvSummaryTotal.text = "$productPrice د.ج"

        // The extra may hold several comma-separated URLs, and only the first is shown: "a.jpg,
        // b.jpg" loads "a.jpg". An empty extra splits to one empty string, which the check below
        // skips.
        val firstImage = productImage.split(",").firstOrNull()?.trim()
        if (!firstImage.isNullOrEmpty()) {
            Glide.with(this).load(firstImage).into(ivProductImage)
        }

        // 4. تحميل ملف الولايات والبلديات من الـ assets
        loadAlgeriaCities()

        // If loading the asset failed, the list is empty or partial and the dropdown offers only
        // what was parsed.
        val wilayaAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, wilayasList)
        autoWilaya.setAdapter(wilayaAdapter)

        // The adapter's getItem is used because typing filters the suggestions, so the clicked
        // position indexes the filtered items and not wilayasList.
        autoWilaya.setOnItemClickListener { _, _, position, _ ->
            val selectedWilaya = wilayaAdapter.getItem(position) ?: ""
            // Clears the baladiya picked for the previous wilaya so it is not submitted with the
            // new one.
            autoBaladiya.setText("")

            // A wilaya missing from the map gives an empty baladiya dropdown.
            val baladiyas = wilayaBaladiyaMap[selectedWilaya] ?: emptyList()
            val baladiyaAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, baladiyas)
            autoBaladiya.setAdapter(baladiyaAdapter)
        }

        // 5. برمجة زر إنشاء الطلب النهائي
        btnFinalCheckout.setOnClickListener {
            // Fields are read as plain text, so a wilaya or baladiya typed without picking a
            // suggestion is accepted as long as it is not blank.
            val wilaya = autoWilaya.text.toString().trim()
            val baladiya = autoBaladiya.text.toString().trim()
            val address = etAddress.text.toString().trim()
            // Optional. A blank value is sent as an empty "phone" field and does not block
            // checkout.
            val phoneAlt = etPhoneAlt.text.toString().trim() // رقم الهاتف البديل

            if (wilaya.isEmpty() || baladiya.isEmpty() || address.isEmpty()) {
                Toast.makeText(this, "الرجاء إدخال تفاصيل عنوان التوصيل كاملة", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The button is disabled before any network work so repeated taps cannot send
            // duplicate orders. Every path that returns control to this screen re-enables it.
            btnFinalCheckout.isEnabled = false
            btnFinalCheckout.text = "جاري معالجة الطلب..."

            val currentUser = FirebaseAuth.getInstance().currentUser
            // A missing user becomes an empty uid, so the single check below covers both cases.
            val uid = currentUser?.uid ?: ""

            if (uid.isEmpty()) {
                Toast.makeText(this, "حدث خطأ: يرجى تسجيل الدخول مجدداً", Toast.LENGTH_SHORT).show()
                btnFinalCheckout.isEnabled = true
                btnFinalCheckout.text = "تأكيد الشراء"
                return@setOnClickListener
            }

            // تجميع البيانات في JSON وإرسالها إلى السيرفر
            val jsonBody = JSONObject().apply {
                put("uid", uid)
                put("link", linkUrl)
                put("wilaya", wilaya)
                put("baladiya", baladiya)
                put("address", address)
                put("phone", phoneAlt)
            }

            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val body = jsonBody.toString().toRequestBody(mediaType)

            // Api.BASE is joined directly to the script name, so it has to end with "/" for the
            // URL to be valid.
            val url = "${Api.BASE}checkout_order.php"

            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()

            // enqueue runs the call on an OkHttp worker thread, and both callbacks arrive there.
            // That is why every view change and toast is wrapped in runOnUiThread.
            OkHttpClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        btnFinalCheckout.isEnabled = true
                        btnFinalCheckout.text = "تأكيد الشراء"
                        Toast.makeText(this@OrderConfirmationActivity, "خطأ في الاتصال بالسيرفر", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read on the worker thread because string() blocks and can be
                    // consumed only once. Any HTTP status reaches the parsing below, and only the
                    // body text decides the outcome.
                    val responseData = response.body?.string() ?: ""
                    runOnUiThread {
                        btnFinalCheckout.isEnabled = true
                        btnFinalCheckout.text = "تأكيد الشراء"

                        try {
                            // استخراج كائن JSON من الرد حتى لو احتوى على نص إضافي
                            val start = responseData.indexOf("{")
                            val end = responseData.lastIndexOf("}")
                            if (start >= 0 && end >= 0) {
                                val cleanJson = responseData.substring(start, end + 1)
                                val jsonResponse = JSONObject(cleanJson)

                                // optString returns "" for missing keys. A reply without "status"
                                // still opens the result screen, which treats anything other than
                                // "success" as an error.
                                val status = jsonResponse.optString("status")
                                val message = jsonResponse.optString("message")

                                // الانتقال إلى صفحة النتيجة
                                val intent = Intent(this@OrderConfirmationActivity, OrderResultActivity::class.java).apply {
                                    putExtra("STATUS", status)
                                    putExtra("MESSAGE", message)
                                    putExtra("PRODUCT_NAME", productName)
                                    putExtra("PRICE", productPrice)
                                }
                                startActivity(intent)
                                // Closes the form so it is not left in the back stack under the
                                // result screen.
                                finish()
                            } else {
                                Toast.makeText(this@OrderConfirmationActivity, "رد غير مفهوم من السيرفر", Toast.LENGTH_SHORT).show()
                            }

                        } catch (e: Exception) {
                            Toast.makeText(this@OrderConfirmationActivity, "خطأ في معالجة البيانات", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        }
    }

    /**
     * Expects a JSON array of objects, each with a "wilaya" string and a "baladiyas" string array.
     * The first error stops the loop, and entries parsed before it stay in the list and the map.
     */
    private fun loadAlgeriaCities() {
        try {
            val inputStream = assets.open("algeria_cities.json")
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android, so the asset must be UTF-8 for Arabic names to read correctly.
            val reader = InputStreamReader(inputStream)
            val jsonString = reader.readText()
            reader.close()

            val jsonArray = JSONArray(jsonString)
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val wilaya = jsonObject.getString("wilaya")
                val baladiyasJson = jsonObject.getJSONArray("baladiyas")

                val baladiyas = mutableListOf<String>()
                for (j in 0 until baladiyasJson.length()) {
                    baladiyas.add(baladiyasJson.getString(j))
                }

                wilayasList.add(wilaya)
                wilayaBaladiyaMap[wilaya] = baladiyas
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "حدث خطأ في تحميل المدن", Toast.LENGTH_SHORT).show()
        }
    }
}
