/*
 * Shows the outcome of a product lookup by choosing, from the STATUS extra, one of two panels in
 * the same layout: the product-found panel or the notice panel. For "found" it fills the product
 * text from extras and feeds the image list to a ViewPager2 slider. The bottom button then
 * forwards name, price, the raw image string and LINK_URL to OrderConfirmationActivity. For
 * "duplicate" and "success" the notice panel is retitled and recolored, and the button just closes
 * the screen; the back button always finishes.
 */
package dz.cherily

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

class ProductDetailsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_details)

        // Missing extras become empty strings, so an absent STATUS matches no branch below and
        // both panels keep whatever visibility the layout file gives them. LINK_URL is only used
        // by the found branch, which passes it on unchanged.
        val status = intent.getStringExtra("STATUS") ?: ""
        val linkUrl = intent.getStringExtra("LINK_URL") ?: ""

        val btnBack = findViewById<ImageButton>(R.id.btn_back)
        val btnHome = findViewById<Button>(R.id.btn_home)

        val layoutFound = findViewById<LinearLayout>(R.id.layout_product_found)
        val layoutPending = findViewById<LinearLayout>(R.id.layout_order_pending)

        btnBack.setOnClickListener { finish() }

        // Each branch sets both panels' visibility explicitly because both live in one layout.
        // Only these three literal values are handled, and matching is case-sensitive.
        when (status) {
            "duplicate" -> {
                layoutFound.visibility = View.GONE
                layoutPending.visibility = View.VISIBLE

                val ivIcon = findViewById<ImageView>(R.id.iv_pending_icon)
                val tvTitle = findViewById<TextView>(R.id.tv_pending_title)
                val tvStatus = findViewById<TextView>(R.id.tv_pending_status)

                // The icon tint and the title share one color; the status line uses a second color
                // that the success branch also uses.
                ivIcon.setColorFilter(Color.parseColor("#F44336"))
                tvTitle.text = "الطلب مسجل مسبقاً"
                tvTitle.setTextColor(Color.parseColor("#F44336"))
                tvStatus.text = "يرجى مراجعة 'طلباتي'"
                tvStatus.setTextColor(Color.parseColor("#FF9800"))

                btnHome.text = "العودة للرئيسية"
                btnHome.setBackgroundColor(Color.parseColor("#9E9E9E"))
                btnHome.setOnClickListener { finish() }
            }

            "found" -> {
                layoutFound.visibility = View.VISIBLE
                layoutPending.visibility = View.GONE

                // The name falls back to this text only when its extra is absent, while color and
                // size below also fall back when their extra is present but empty. The price
                // defaults to the text "0.00" and is shown as given, never parsed.
                val defaultVal = "غير محدد"
                val productName = intent.getStringExtra("PRODUCT_NAME") ?: defaultVal
                val productPrice = intent.getStringExtra("PRODUCT_PRICE") ?: "0.00"
                val color = intent.getStringExtra("PRODUCT_COLORS") ?: ""
                val size = intent.getStringExtra("PRODUCT_SIZES") ?: ""
                val mainImages = intent.getStringExtra("PRODUCT_IMAGE") ?: ""

                val tvTitle = findViewById<TextView>(R.id.tv_product_title)
                val tvColor = findViewById<TextView>(R.id.tv_product_color)
                val tvSize = findViewById<TextView>(R.id.tv_product_size)
                val tvPrice = findViewById<TextView>(R.id.tv_product_price)

                tvTitle.text = "اسم المنتج : $productName"
                tvColor.text = "اللون : ${if (color.isEmpty()) defaultVal else color}"
                tvSize.text = "الحجم : ${if (size.isNotEmpty()) size else defaultVal}"
                tvPrice.text = "السعر : $productPrice د.ج"

                // Image extra is a comma-separated list of URLs
                val urls = mainImages.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                // Example: "a.jpg, ,b.jpg" gives ["a.jpg", "b.jpg"]. An empty extra splits to
                // [""], which the filter drops, so no adapter is attached and the pager stays
                // empty.
                if (urls.isNotEmpty()) findViewById<ViewPager2>(R.id.viewPager_images).adapter = ImageSliderAdapter(urls)

                btnHome.text = "تأكيد الطلب"
                btnHome.setBackgroundColor(Color.parseColor("#4CAF50"))
                // The handler captures the values read above, and its local intent shadows the
                // activity's own intent. This screen stays on the back stack under the
                // confirmation screen. Images go on as the original comma-separated string, not
                // the cleaned list.
                btnHome.setOnClickListener {
                    val intent = Intent(this, OrderConfirmationActivity::class.java)
                    intent.putExtra("PRODUCT_NAME", productName)
                    intent.putExtra("PRODUCT_PRICE", productPrice)
                    intent.putExtra("PRODUCT_IMAGE", mainImages)
                    intent.putExtra("LINK_URL", linkUrl)
                    startActivity(intent)
                }
            }

            "success" -> {
                layoutFound.visibility = View.GONE
                layoutPending.visibility = View.VISIBLE

                val ivIcon = findViewById<ImageView>(R.id.iv_pending_icon)
                val tvTitle = findViewById<TextView>(R.id.tv_pending_title)
                val tvStatus = findViewById<TextView>(R.id.tv_pending_status)

                // This uses the same panel as "duplicate"; only the texts and the icon and title
                // color differ, and the button again just closes the screen.
                ivIcon.setColorFilter(Color.parseColor("#4CAF50"))
                tvTitle.text = "تم تسجيل طلبك بنجاح"
                tvTitle.setTextColor(Color.parseColor("#4CAF50"))
                tvStatus.text = "الطلب قيد المراجعة"
                tvStatus.setTextColor(Color.parseColor("#FF9800"))

                btnHome.text = "العودة للرئيسية"
                btnHome.setBackgroundColor(Color.parseColor("#9E9E9E"))
                btnHome.setOnClickListener { finish() }
            }
        }
    }
}
