/*
 * Walks the buying path: dashboard input checks, the product details screen for each server
 * status, the checkout form and the order result screen. Some tests reach a screen through the
 * dashboard, reading the intent it starts with waitFor. Others start ProductDetailsActivity,
 * OrderConfirmationActivity or OrderResultActivity directly with hand-built extras, so each status
 * can be checked alone. Checkout tests then read the balance and orders back from the fake API to
 * confirm what the screens sent.
 */
package dz.cherily

import android.content.Intent
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ShopTest : AppTest() {
    private val earbuds = "https://www.aliexpress.com/item/1005001.html"

    /**
     * Submits one input from the dashboard and returns the details intent it starts, which carries
     * the server status and product extras.
     */
    private fun DashboardActivity.send(input: String): Intent {
        type(R.id.et_product_link, input)
        click(R.id.btn_check_price)
        return waitFor(ProductDetailsActivity::class.java)
    }

    /**
     * These are the minimum extras the details screen reads; the tests add product fields only for
     * the found case.
     */
    private fun details(status: String) = Intent().putExtra("STATUS", status).putExtra("LINK_URL", earbuds)

    @Test
    fun dashboardShowsUserAndOpensEachScreen() {
        signIn()
        val dashboard = start<DashboardActivity>()
        // The balance comes from the server, so it is waited for, while the name shown is the
        // Google display name that AppTest.signIn used.
        waitUntil { dashboard.text(R.id.tv_balance) == "20000.00 د.ج" }
        assertEquals("أمينة", dashboard.text(R.id.tv_username))
        mapOf(R.id.card_orders to OrdersActivity::class.java, R.id.card_affiliate to AffiliateProgramActivity::class.java,
            R.id.card_settings to SettingsActivity::class.java, R.id.card_contact to ContactActivity::class.java).forEach { (card, screen) ->
            dashboard.click(card)
            assertEquals(screen.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        }
        dashboard.click(R.id.btn_logout)
        dashboard.waitFor(MainActivity::class.java)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun sendingLinkOrCodeOpensDetailsWithServerStatus() {
        signIn()
        val dashboard = start<DashboardActivity>()
        val found = dashboard.send(earbuds)
        assertEquals("found", found.getStringExtra("STATUS"))
        // The price arrives as a two-decimal string, and the input field is cleared once the
        // details screen opens.
        assertEquals("3500.00", found.getStringExtra("PRODUCT_PRICE"))
        assertEquals("", dashboard.text(R.id.et_product_link))
        // An unknown product link is recorded as a new order ("success"). Sending the same link
        // again gives "duplicate".
        assertEquals("success", dashboard.send("https://www.temu.com/goods-999.html").getStringExtra("STATUS"))
        assertEquals("duplicate", dashboard.send("https://www.temu.com/goods-999.html").getStringExtra("STATUS"))

        // Six upper-case characters pass the local code check but match no code on the server, so
        // no details screen opens and a toast is shown instead.
        dashboard.type(R.id.et_product_link, "ZZZZZ9")
        dashboard.click(R.id.btn_check_price)
        waitUntil { ShadowToast.getTextOfLatestToast() == "الكود غير موجود" }
    }

    @Test
    fun dashboardRejectsEmptyOrForeignInput() {
        signIn()
        val dashboard = start<DashboardActivity>()
        val field = dashboard.findViewById<EditText>(R.id.et_product_link)
        // An empty value, a link from a site the app does not accept, and a five-character code
        // are each rejected with a field error before any request.
        for (input in listOf("", "https://www.amazon.com/dp/1", "ABC12")) {
            field.error = null
            dashboard.type(R.id.et_product_link, input)
            dashboard.click(R.id.btn_check_price)
            assertNotNull(field.error)
        }
        // None of the rejected inputs started an activity.
        assertNull(shadowOf(dashboard).nextStartedActivity)
    }

    @Test
    fun productDetailsShowFoundProductOrPendingPanel() {
        // The image extra is a comma-and-space separated list of two URLs, and the pager is
        // expected to show one page per URL.
        val found = start<ProductDetailsActivity>(details("found").putExtra("PRODUCT_NAME", "سماعات")
            .putExtra("PRODUCT_PRICE", "3500.00").putExtra("PRODUCT_IMAGE", "https://img.example/1.jpg, https://img.example/2.jpg")
            .putExtra("PRODUCT_COLORS", "أسود").putExtra("PRODUCT_SIZES", ""))
        assertTrue(found.shown(R.id.layout_product_found))
        assertEquals("اسم المنتج : سماعات", found.text(R.id.tv_product_title))
        assertEquals("السعر : 3500.00 د.ج", found.text(R.id.tv_product_price))
        assertEquals("اللون : أسود", found.text(R.id.tv_product_color))
        // An empty size string is shown with the unspecified label instead of being left blank.
        assertEquals("الحجم : غير محدد", found.text(R.id.tv_product_size))
        assertEquals(2, found.findViewById<ViewPager2>(R.id.viewPager_images).adapter!!.itemCount)
        found.click(R.id.btn_home)
        val confirm = shadowOf(found).nextStartedActivity
        // For a found product, btn_home leads on to the checkout screen and passes the original
        // link along.
        assertEquals(OrderConfirmationActivity::class.java.name, confirm.component!!.className)
        assertEquals(earbuds, confirm.getStringExtra("LINK_URL"))

        // For the "success" and "duplicate" statuses, the found panel is hidden, the pending panel
        // carries a status-specific title, and btn_home only closes the screen.
        for ((status, title) in listOf("success" to "تم تسجيل طلبك بنجاح", "duplicate" to "الطلب مسجل مسبقاً")) {
            val pending = start<ProductDetailsActivity>(details(status))
            assertFalse(pending.shown(R.id.layout_product_found))
            assertTrue(pending.shown(R.id.layout_order_pending))
            assertEquals(title, pending.text(R.id.tv_pending_title))
            pending.click(R.id.btn_home)
            assertTrue(pending.isFinishing)
        }
    }

    /**
     * Fills the checkout form up to the address, which each caller enters itself, and returns the
     * screen.
     */
    private fun checkout(): OrderConfirmationActivity {
        val screen = start<OrderConfirmationActivity>(Intent().putExtra("PRODUCT_NAME", "سماعات")
            .putExtra("PRODUCT_PRICE", "3500.00").putExtra("LINK_URL", earbuds))
        val wilaya = screen.findViewById<AutoCompleteTextView>(R.id.spinner_wilaya)
        // 58 entries are expected in the wilaya list.
        assertEquals(58, wilaya.adapter.count)
        // Calling the listener directly fills the baladiya list for position 15. setText then puts
        // the same entry in the field, as picking it by hand would.
        wilaya.onItemClickListener.onItemClick(null, null, 15, 15)
        wilaya.setText(wilaya.adapter.getItem(15).toString())
        val baladiya = screen.findViewById<AutoCompleteTextView>(R.id.spinner_baladiya)
        // The first baladiya confirms the list now belongs to the wilaya at position 15.
        assertEquals("الجزائر الوسطى", baladiya.adapter.getItem(0))
        baladiya.setText("باب الواد")
        return screen
    }

    @Test
    fun checkoutPaysFromBalanceAndOpensResult() {
        val user = signIn()
        val screen = checkout()
        screen.click(R.id.btn_final_checkout)
        // Pressing checkout with no address details shows a toast and starts nothing.
        assertEquals("الرجاء إدخال تفاصيل عنوان التوصيل كاملة", ShadowToast.getTextOfLatestToast())
        screen.type(R.id.et_address_details, "شارع العربي بن مهيدي 12")
        screen.click(R.id.btn_final_checkout)
        val result = screen.waitFor(OrderResultActivity::class.java)
        assertEquals("success", result.getStringExtra("STATUS"))
        // The 3500.00 price is taken from the 20000.00 starting balance, leaving 16500.00.
        assertEquals("16500.00", call("get_user_data.php", "uid" to user.uid).getString("balance"))
        // The new order stores the product link passed in through LINK_URL.
        assertEquals(earbuds, call("get_orders.php", "uid" to user.uid).getJSONArray("orders").getJSONObject(0).getString("product_link"))
    }

    @Test
    fun checkoutWithTooSmallBalanceGivesErrorResult() {
        // The test expects the fake API to give this address too small a balance for a 3500.00
        // order.
        signIn("poor@example.com")
        val screen = checkout()
        screen.type(R.id.et_address_details, "حي 200 مسكن")
        screen.click(R.id.btn_final_checkout)
        val result = screen.waitFor(OrderResultActivity::class.java)
        assertEquals("error", result.getStringExtra("STATUS"))
        // The server message is passed on through the MESSAGE extra; only its prefix is fixed.
        assertTrue(result.getStringExtra("MESSAGE")!!.startsWith("رصيدك غير كافٍ"))
    }

    @Test
    fun orderResultShowsSuccessOrErrorWithRecharge() {
        val success = start<OrderResultActivity>(Intent().putExtra("STATUS", "success").putExtra("MESSAGE", "تم")
            .putExtra("PRODUCT_NAME", "سماعات").putExtra("PRICE", "3500.00"))
        assertTrue(success.shown(R.id.layout_success))
        assertFalse(success.shown(R.id.layout_error))
        // The success layout formats the PRICE extra with the currency suffix.
        assertEquals("المبلغ المخصوم: 3500.00 د.ج", success.text(R.id.tv_result_price))
        success.click(R.id.btn_back_to_home_success)
        assertEquals(DashboardActivity::class.java.name, shadowOf(success).nextStartedActivity.component!!.className)

        val error = start<OrderResultActivity>(Intent().putExtra("STATUS", "error").putExtra("MESSAGE", "رصيدك غير كافٍ"))
        assertTrue(error.shown(R.id.layout_error))
        assertEquals("رصيدك غير كافٍ", error.text(R.id.tv_error_message))
        // The error layout offers recharging as well as going home.
        error.click(R.id.btn_recharge_balance)
        assertEquals(RechargeActivity::class.java.name, shadowOf(error).nextStartedActivity.component!!.className)
        error.click(R.id.btn_back_to_home_error)
        assertEquals(DashboardActivity::class.java.name, shadowOf(error).nextStartedActivity.component!!.className)
    }
}
