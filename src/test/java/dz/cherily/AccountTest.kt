/*
 * Drives the recharge, orders, contact and settings screens under Robolectric against the local
 * fake API that AppTest starts for each test. Most tests sign in through AppTest.signIn first,
 * then start a screen, click and type into its views, and assert on toasts, started intents and
 * view state. Server replies reach the views only through the main looper. For that reason, checks
 * that depend on the server use waitUntil or waitFor instead of asserting straight after a click.
 */
package dz.cherily

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the receipt preview decodes the picked image
    fun rechargeByCcpUploadsReceipt() {
        signIn()
        val screen = start<RechargeActivity>()
        val confirm = screen.findViewById<Button>(R.id.btn_confirm_recharge)
        // Choosing the rb_cib option must show a toast and keep both the confirm button and the
        // payment details disabled or hidden; only rb_ccp enables them.
        screen.click(R.id.rb_cib)
        assertFalse(confirm.isEnabled)
        assertFalse(screen.shown(R.id.layout_payment_details))
        assertEquals("غير متاحة الآن، ستتوفر عما قريب", ShadowToast.getTextOfLatestToast())

        screen.click(R.id.rb_ccp)
        assertTrue(confirm.isEnabled)
        assertTrue(screen.shown(R.id.layout_payment_details))
        // The three presses check the validations in order: first the missing amount, then the
        // missing receipt, and finally, with both present, the request is sent.
        screen.click(R.id.btn_confirm_recharge)
        assertEquals("الرجاء إدخال المبلغ المرسل", ShadowToast.getTextOfLatestToast())
        screen.type(R.id.et_sent_amount, "5000")
        screen.click(R.id.btn_confirm_recharge)
        assertEquals("الرجاء إرفاق صورة الوصل لتأكيد الدفع", ShadowToast.getTextOfLatestToast())

        screen.click(R.id.btn_upload_receipt)
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val receipt = File.createTempFile("receipt", ".png")
        // A real 8 by 8 PNG is written to a temp file so the returned Uri points to decodable
        // image data.
        receipt.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picker result is delivered by hand, since no real picker runs. Its data Uri is what
        // the screen previews and later uploads.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(receipt)))
        assertTrue(screen.shown(R.id.iv_receipt_preview))
        screen.click(R.id.btn_confirm_recharge)
        // After a successful send the screen opens the dashboard. The toast is checked only by its
        // prefix because the rest of its text may vary.
        screen.waitFor(DashboardActivity::class.java)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("🎉 تم إرسال طلب الشحن"))
    }

    @Test
    fun ordersListTheUsersOrders() {
        val user = signIn()
        // Orders are created through the API directly, so the list screen is the only part under
        // test.
        call("submit_order.php", "uid" to user.uid, "link" to "https://www.temu.com/goods-1.html")
        call("submit_order.php", "uid" to user.uid, "link" to "https://www.temu.com/goods-2.html")
        val screen = start<OrdersActivity>()
        val list = screen.findViewById<RecyclerView>(R.id.rv_orders)
        waitUntil { list.adapter != null }
        assertEquals(2, list.adapter!!.itemCount)
        // RecyclerView creates view holders only during layout, so it is measured and laid out by
        // hand. Without this, findViewHolderForAdapterPosition would return null.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        val first = list.findViewHolderForAdapterPosition(0) as OrdersAdapter.OrderViewHolder
        // The second order submitted sits at position 0, so the list shows the newest order first.
        assertEquals("طلب #2", first.tvId.text)
        assertEquals("https://www.temu.com/goods-2.html", first.tvLink.text)
        assertEquals("قيد المراجعة ⏳", first.tvStatus.text)
    }

    @Test
    fun ordersAdapterLabelsAndColoursEachStatus() {
        val statuses = listOf("pending", "reviewed", "completed", "cancelled", "shipped")
        // Each Order gets its index as its id, so position i binds the status at index i.
        val adapter = OrdersAdapter(statuses.mapIndexed { i, s -> Order(i, "link", s, null, "2026-01-01") })
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        // The fifth status is not one of the known four, so the test expects the raw status text
        // in gray.
        val expected = listOf("قيد المراجعة ⏳" to Color.parseColor("#FF9800"), "تمت المراجعة ✅" to Color.parseColor("#4CAF50"),
            "مكتمل 🎉" to Color.parseColor("#2196F3"), "ملغى ❌" to Color.RED, "shipped" to Color.GRAY)
        expected.forEachIndexed { i, (label, colour) ->
            val holder = adapter.onCreateViewHolder(parent, 0)
            adapter.onBindViewHolder(holder, i)
            assertEquals(label, holder.tvStatus.text)
            assertEquals(colour, holder.tvStatus.currentTextColor)
        }
    }

    @Test
    fun contactDialsOpensLinksAndSendsMessage() {
        signIn()
        val screen = start<ContactActivity>()
        screen.click(R.id.card_call_support)
        val dial = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The support card opens the dialer with this number instead of calling directly, so no
        // call permission is involved.
        assertEquals("tel:055555", dial.dataString)
        for ((button, url) in listOf(R.id.btn_facebook to "https://www.facebook.com/your_page", R.id.btn_instagram to
            "https://www.instagram.com/your_page", R.id.btn_youtube to "https://www.youtube.com/your_channel", R.id.btn_telegram to "https://t.me/your_telegram")) {
            screen.click(button)
            assertEquals(url, shadowOf(screen).nextStartedActivity.dataString)
        }
        screen.click(R.id.btn_send_message)
        // An empty message is rejected on the field itself, before any request is made.
        assertNotNull(screen.findViewById<EditText>(R.id.et_message).error)
        screen.type(R.id.et_message, "متى يصل طلبي؟")
        screen.click(R.id.btn_send_message)
        waitUntil { ShadowToast.getTextOfLatestToast() == "تم إرسال رسالتك، سنرد عليك قريباً" }
        // The field is cleared only after the server reply, so this is checked after waiting for
        // the success toast.
        assertEquals("", screen.text(R.id.et_message))
    }

    @Test
    fun settingsShowAccountAndLogOut() {
        signIn("settings@example.com", "كريم")
        val screen = start<SettingsActivity>()
        assertEquals("settings@example.com", screen.text(R.id.tv_settings_email))
        // The email comes straight from Firebase, while the name is loaded from the server, so
        // only the name needs waiting for.
        waitUntil { screen.text(R.id.tv_settings_name) == "كريم" }
        // A user who signed in with Google has no phone, so the screen shows the not-linked text
        // and offers the link button.
        assertEquals("غير مربوط (مطلوب للسحب)", screen.text(R.id.tv_settings_phone))
        assertTrue(screen.shown(R.id.btn_link_phone))
        screen.click(R.id.btn_settings_logout)
        // Logging out returns to MainActivity and clears the Firebase user.
        screen.waitFor(MainActivity::class.java)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
