/*
 * Shows the outcome of an order sent by OrderConfirmationActivity, driven by the STATUS, MESSAGE,
 * PRODUCT_NAME and PRICE extras. Only the exact status "success" shows the success layout. Any
 * other value, including a missing one, shows the error layout with a recharge button. Both home
 * buttons and the back key go through goToHome, which returns to DashboardActivity.
 */
package dz.cherily

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class OrderResultActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_result)

        // 1. استقبال البيانات القادمة من الصفحة السابقة
        val status = intent.getStringExtra("STATUS") ?: "error"
        val message = intent.getStringExtra("MESSAGE") ?: ""
        val productName = intent.getStringExtra("PRODUCT_NAME") ?: "المنتج"
        val price = intent.getStringExtra("PRICE") ?: "0.00"

        // 2. ربط عناصر التخطيط
        val layoutSuccess = findViewById<LinearLayout>(R.id.layout_success)
        val layoutError = findViewById<LinearLayout>(R.id.layout_error)

        // 3. تطبيق الشروط بناءً على حالة الطلب من السيرفر
        if (status == "success") {
            // إظهار صفحة النجاح
            layoutSuccess.visibility = View.VISIBLE
            // Exactly one of the two layouts is visible at a time.
            layoutError.visibility = View.GONE

            findViewById<TextView>(R.id.tv_success_message).text = message
            findViewById<TextView>(R.id.tv_result_product_name).text = productName
            // The price is the unparsed string forwarded from the confirmation screen.
            findViewById<TextView>(R.id.tv_result_price).text = "المبلغ المخصوم: $price د.ج"

            findViewById<Button>(R.id.btn_back_to_home_success).setOnClickListener {
                goToHome()
            }
        } else {
            // إظهار صفحة الخطأ
            layoutSuccess.visibility = View.GONE
            layoutError.visibility = View.VISIBLE

            // The server's message is shown as it is and may be empty.
            findViewById<TextView>(R.id.tv_error_message).text = message

            findViewById<Button>(R.id.btn_back_to_home_error).setOnClickListener {
                goToHome()
            }

            // زر فتح صفحة شحن الرصيد
            findViewById<Button>(R.id.btn_recharge_balance).setOnClickListener {
                // This screen is not finished here, so coming back from RechargeActivity returns
                // to this error view.
                val intent = Intent(this@OrderResultActivity, RechargeActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * CLEAR_TOP brings an existing DashboardActivity forward and removes the activities above it.
     * finish() also closes this screen in case it is not among them.
     */
    private fun goToHome() {
        val intent = Intent(this@OrderResultActivity, DashboardActivity::class.java).apply {
            // مسح سجل الصفحات السابقة للعودة للرئيسية
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }

    // عند ضغط زر الرجوع، يتم توجيهه للرئيسية مباشرة
    override fun onBackPressed() {
        // Back never returns to the confirmation form, which has already finished; it always goes
        // home.
        goToHome()
    }
}
