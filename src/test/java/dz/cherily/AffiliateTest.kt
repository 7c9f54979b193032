/*
 * Covers the affiliate screens: the program hub, creating a product code, the list of the user's
 * codes with their clicks and earnings, and withdrawing earnings. State that no screen creates
 * here, such as a second buyer or a linked phone, is set up by calling the fake API directly with
 * call. The screens are then started so that they load that state. Each assertion on server-backed
 * text waits with waitUntil, because replies reach the views only when the main looper runs.
 */
package dz.cherily

import android.content.ClipboardManager
import android.content.Context
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AffiliateTest : AppTest() {
    /**
     * A product link that the fake API knows, so creating a code for it succeeds.
     */
    private val earbuds = "https://www.aliexpress.com/item/1005001.html"

    private fun clipboard(context: Context) =
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun programShowsEarningsAndOpensItsScreens() {
        signIn()
        val screen = start<AffiliateProgramActivity>()
        // The hub shows the new user's starting 20000 with two decimals. Once it loads, each card
        // is checked to start its own screen.
        waitUntil { screen.text(R.id.tv_total_earnings) == "20000.00 د.ج" }
        mapOf(R.id.card_add_product to CreateAffiliateActivity::class.java, R.id.card_my_links to MyLinksActivity::class.java,
            R.id.card_earnings_details to WithdrawEarningsActivity::class.java).forEach { (card, target) ->
            screen.click(card)
            assertEquals(target.name, shadowOf(screen).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun createCodeChecksLinkThenShowsAndCopiesCode() {
        signIn()
        val screen = start<CreateAffiliateActivity>()
        val field = screen.findViewById<EditText>(R.id.et_original_link)
        // Both an empty link and a link from a site the app does not accept must set a field error
        // without showing the result card.
        for (input in listOf("", "https://www.amazon.com/dp/1")) {
            field.error = null
            screen.type(R.id.et_original_link, input)
            screen.click(R.id.btn_generate_link)
            assertNotNull(field.error)
        }
        assertFalse(screen.shown(R.id.card_result))
        screen.type(R.id.et_original_link, earbuds)
        screen.click(R.id.btn_generate_link)
        waitUntil { screen.shown(R.id.card_result) }
        val code = screen.text(R.id.tv_generated_code)
        // A generated code is exactly six upper-case letters or digits, the same shape the
        // dashboard accepts as a code.
        assertTrue(code.matches(Regex("[A-Z0-9]{6}")))
        screen.click(R.id.btn_copy_code)
        assertEquals(code, clipboard(screen))

        // Asking again for the same product does not make a new code. The toast reports the
        // existing one, and the shown code stays the same.
        screen.click(R.id.btn_generate_link)
        waitUntil { ShadowToast.getTextOfLatestToast() == "لديك كود لهذا المنتج مسبقاً" }
        assertEquals(code, screen.text(R.id.tv_generated_code))
    }

    @Test
    fun myLinksListClicksAndEarningsOfEachCode() {
        val owner = signIn()
        val empty = start<MyLinksActivity>()
        // A user with no codes sees the empty-state text instead of a list.
        waitUntil { empty.shown(R.id.tv_no_links) }

        // another user opens the code and buys through it
        val code = call("create_affiliate_link.php", "uid" to owner.uid, "link" to earbuds).getString("code")
        // A second user, registered only through the API, acts as the buyer, so the click and the
        // earning belong to the owner's code.
        call("register_user.php", "uid" to "friend", "name" to "ياسين", "email" to "friend@example.com")
        // Sending the code as the link counts one click on it and answers "found" for its product.
        assertEquals("found", call("submit_order.php", "uid" to "friend", "link" to code).getString("status"))
        val order = listOf("uid" to "friend", "link" to code, "wilaya" to "وهران", "baladiya" to "وهران", "address" to "حي النور")
        // The buyer's checkout is what produces the owner's earning shown below.
        assertEquals("success", call("checkout_order.php", *order.toTypedArray()).getString("status"))

        val screen = start<MyLinksActivity>()
        val list = screen.findViewById<RecyclerView>(R.id.rv_my_links)
        waitUntil { list.adapter != null }
        assertFalse(screen.shown(R.id.tv_no_links))
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        val item = list.findViewHolderForAdapterPosition(0) as AffiliateLinksAdapter.LinkViewHolder
        assertEquals(code, item.tvCode.text)
        // One submit_order with the code gives one click. The single checkout is expected to yield
        // 175.00 in earnings.
        assertEquals("1", item.tvClicks.text)
        assertEquals("175.00 د.ج", item.tvEarnings.text)
        item.btnCopy.performClick()
        assertEquals(code, clipboard(screen))
    }

    @Test
    fun withdrawNeedsLinkedPhoneAndChecksFields() {
        val user = signIn()
        val locked = start<WithdrawEarningsActivity>()
        // This screen formats the balance with one decimal, unlike the two decimals on the hub and
        // the dashboard.
        waitUntil { locked.text(R.id.tv_available_balance) == "20000.0 د.ج" }
        // Without a linked phone the warning is shown and the submit button stays disabled.
        assertTrue(locked.shown(R.id.layout_phone_warning))
        assertFalse(locked.findViewById<Button>(R.id.btn_submit_withdraw).isEnabled)

        // Linking through the API directly stands in for the link-phone screen, which SignInTest
        // covers.
        call("link_phone.php", "uid" to user.uid, "phone" to "+213555000555")
        val screen = start<WithdrawEarningsActivity>()
        waitUntil { !screen.shown(R.id.layout_phone_warning) }
        screen.click(R.id.btn_submit_withdraw)
        assertEquals("الرجاء ملء جميع الحقول", ShadowToast.getTextOfLatestToast())
        screen.type(R.id.et_full_name, "أمينة بن علي")
        // This RIP has 19 digits, so the length check rejects it. The next one has 20 digits and
        // passes.
        screen.type(R.id.et_rip_number, "0079999900123456789")
        // 25000 is more than the 20000 balance, which triggers the insufficient-balance error once
        // the RIP is valid.
        screen.type(R.id.et_withdraw_amount, "25000")
        screen.click(R.id.btn_submit_withdraw)
        assertEquals("رقم الـ RIP يجب أن يتكون من 20 رقماً", screen.findViewById<EditText>(R.id.et_rip_number).error)
        screen.type(R.id.et_rip_number, "00799999001234567890")
        screen.click(R.id.btn_submit_withdraw)
        assertEquals("رصيدك غير كافٍ", screen.findViewById<EditText>(R.id.et_withdraw_amount).error)
        screen.type(R.id.et_withdraw_amount, "5000")
        screen.click(R.id.btn_submit_withdraw)
        // 20000 minus the 5000 withdrawn leaves 15000.0, and the amount field is cleared after
        // success.
        waitUntil { screen.text(R.id.tv_available_balance) == "15000.0 د.ج" }
        assertEquals("تم تقديم طلب السحب بنجاح", ShadowToast.getTextOfLatestToast())
        assertEquals("", screen.text(R.id.et_withdraw_amount))

        // With the server stopped, the balance request fails, and the screen reports the
        // connection failure in a toast.
        stopApi() // the balance can't be fetched: the screen says so
        start<WithdrawEarningsActivity>()
        waitUntil { ShadowToast.getTextOfLatestToast() == "فشل الاتصال" }
    }
}
