package dz.cherily

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shopapi.ShopApi

/** Runs each test against a fresh shop API replacement on a free local port, signed out. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var api: ShopApi
    private lateinit var server: HttpServer

    @Before
    fun startApi() {
        api = ShopApi()
        server = api.start(0)
        System.setProperty("cherily.api", "http://127.0.0.1:${server.address.port}/api/")
        FirebaseAuth.getInstance().signOut()
    }

    @After
    fun stopApi() = server.stop(0)

    inline fun <reified T : Activity> start(intent: Intent = Intent()): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** Signs in from the launcher with the Google button, as a person would; returns when Dashboard opens. */
    fun signIn(email: String = "buyer@example.com", name: String = "أمينة"): FirebaseUser {
        val main = start<MainActivity>()
        main.click(R.id.btn_google_login)
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email).putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, name))
        main.waitFor(DashboardActivity::class.java)
        return FirebaseAuth.getInstance().currentUser!!
    }

    fun call(endpoint: String, vararg fields: Pair<String, Any>): JSONObject =
        api.call(endpoint, JSONObject(fields.toMap()))!!

    /** Lets the main looper run until the condition holds (network answers arrive through it). */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Waits until the activity starts one of the given class (passing over other starts), and returns its intent. */
    fun Activity.waitFor(target: Class<*>): Intent {
        var started: Intent? = null
        waitUntil {
            started = shadowOf(this).nextStartedActivity?.takeIf { it.component?.className == target.name } ?: started
            started != null
        }
        return started!!
    }

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.type(id: Int, value: String) = findViewById<TextView>(id).setText(value)
    fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
}
