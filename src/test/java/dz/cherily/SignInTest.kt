/*
 * Checks the launcher screen, phone and Google sign-in, their failure paths, and linking a phone
 * number from settings. Phone tests type a number, wait for the code form to appear, read the sent
 * code from the FirebaseAuth log, and verify it. The resulting uid and stored phone are then read
 * back from the fake API. AppTest signs out before each test, so each one starts signed out.
 */
package dz.cherily

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class SignInTest : AppTest() {

    /**
     * Takes the last six characters of the newest FirebaseAuth log line, which the tests use as
     * the code that was just sent.
     */
    private fun sentCode() = ShadowLog.getLogsForTag("FirebaseAuth").last().msg.takeLast(6)

    /**
     * Waits for the code panel to appear and checks that the phone panel was hidden along with it.
     */
    private fun Activity.sendCode(phone: String) {
        type(R.id.et_phone_number, phone)
        click(R.id.btn_send_otp)
        waitUntil { shown(R.id.layout_enter_otp) }
        assertFalse(shown(R.id.layout_enter_phone))
    }

    /** The README's start command runs this: the launcher that the manifest names, with its first screen. */
    @Test
    fun launcherFromManifestShowsSignIn() {
        val app = RuntimeEnvironment.getApplication()
        // Goes through the package manager, so this fails if the manifest names no launcher
        // activity or names a different one.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(type, launch).setup().get()
        // Prints what the first screen shows and which API it is using, as a readable check of the
        // start command.
        println("${type.simpleName} against ${Api.BASE}: ${screen.text(R.id.tv_title)} | " +
            "${(screen.findViewById<EditText>(R.id.et_phone_number)).hint} | ${screen.text(R.id.btn_send_otp)} | ${screen.text(R.id.btn_google_login)}")
        assertEquals(MainActivity::class.java, type)
        assertTrue(screen.shown(R.id.layout_enter_phone))
        assertFalse(screen.shown(R.id.layout_enter_otp))
    }

    @Test
    fun phoneNumberAndLoggedCodeSignInAndOpenDashboard() {
        val main = start<MainActivity>()
        main.sendCode("+213555000111")
        // Phone sign-in also registers the user, and the stored phone is the number that was
        // typed.
        main.type(R.id.et_otp_code, sentCode())
        main.click(R.id.btn_verify_otp)
        main.waitFor(DashboardActivity::class.java)
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals("+213555000111", call("get_user_data.php", "uid" to user.uid).getString("phone"))

        // signed in already: straight to Dashboard, same uid for the same number
        val again = start<MainActivity>()
        // Because the user is still signed in, MainActivity finishes at once and opens the
        // dashboard.
        assertTrue(again.isFinishing)
        assertEquals(DashboardActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        FirebaseAuth.getInstance().signOut()
        val next = start<MainActivity>()
        next.sendCode("+213555000111")
        next.type(R.id.et_otp_code, sentCode())
        next.click(R.id.btn_verify_otp)
        next.waitFor(DashboardActivity::class.java)
        // Signing in again with the same number must give back the same Firebase uid.
        assertEquals(user.uid, FirebaseAuth.getInstance().currentUser!!.uid)
    }

    @Test
    fun googleAccountSignsInAndIsRegistered() {
        val user = signIn("amina@example.com", "أمينة")
        assertEquals("amina@example.com", user.email)
        assertEquals("أمينة", call("get_user_data.php", "uid" to user.uid).getString("name"))
    }

    @Test
    fun signInFailuresStayOnScreen() {
        val main = start<MainActivity>()
        // Sending with an empty number only sets the field error and sends no request.
        main.click(R.id.btn_send_otp)
        assertNotNull(main.findViewById<EditText>(R.id.et_phone_number).error)

        // "abc" passes the local empty check but fails verification, so the code panel never
        // appears.
        main.type(R.id.et_phone_number, "abc")
        main.click(R.id.btn_send_otp)
        waitUntil { main.text(R.id.tv_status).startsWith("فشل التحقق") }
        assertFalse(main.shown(R.id.layout_enter_otp))

        main.sendCode("+213555000333")
        main.click(R.id.btn_verify_otp)
        assertNotNull(main.findViewById<EditText>(R.id.et_otp_code).error)
        // Whichever code was sent, this picks a different six-digit code, so verification is sure
        // to fail.
        main.type(R.id.et_otp_code, if (sentCode() == "000000") "000001" else "000000")
        main.click(R.id.btn_verify_otp)
        // The Firebase exception message is shown as it is, and the user stays on the form.
        waitUntil { main.text(R.id.tv_status) == "The verification code is wrong" }

        main.click(R.id.btn_google_login)
        val request = shadowOf(main).nextStartedActivityForResult
        // A cancelled picker with an empty result makes getResult throw, which shows the Google
        // failure text and signs no one in.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
        waitUntil { main.text(R.id.tv_status).startsWith("فشل تسجيل الدخول بجوجل") }
        assertFalse(main.isFinishing)
        assertEquals(null, FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun linkPhoneSavesNumberThroughApi() {
        val user = signIn("linker@example.com", "سمير")
        val settings = start<SettingsActivity>()
        waitUntil { settings.shown(R.id.btn_link_phone) && settings.text(R.id.tv_settings_name) == "سمير" }
        settings.click(R.id.btn_link_phone)
        // The intent that settings started is replayed to build the link screen, because
        // Robolectric does not start it by itself.
        val link = start<LinkPhoneActivity>(settings.waitFor(LinkPhoneActivity::class.java))
        link.sendCode("+213555000222")
        link.type(R.id.et_otp_code, sentCode())
        link.click(R.id.btn_verify_otp)
        waitUntil { link.isFinishing }
        assertEquals("تم ربط رقم الهاتف بنجاح", ShadowToast.getTextOfLatestToast())
        // The Firebase user object now has the linked number, and the server stores the same
        // value.
        assertEquals("+213555000222", user.phoneNumber)
        assertEquals("+213555000222", call("get_user_data.php", "uid" to user.uid).getString("phone"))
        val after = start<SettingsActivity>()
        // After linking, the settings screen shows the number and hides the link button.
        waitUntil { after.text(R.id.tv_settings_phone) == "+213555000222" }
        assertFalse(after.shown(R.id.btn_link_phone))
    }
}
