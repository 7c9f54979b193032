/*
 * Replacement for the shop's PHP API (the *.php endpoints under /api/), which can't be had here: a small
 * server on the JDK's HTTP server that keeps its data (users, orders, affiliate codes and their clicks,
 * messages, recharge and withdrawal requests) in memory while it runs and computes every answer from
 * that data and the request. Products, starting balances (by email or phone) and the commission rate come
 * from shop-data.json beside this file, or another file of that form. main(port [, data file]) starts it alone.
 */
package shopapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class ShopApi(dataFile: File = File("stubs/shopapi/shop-data.json")) {
    private class User(var name: String, var email: String, var phone: String, var balance: Double)
    private class Order(val id: Int, val uid: String, val link: String, val created: String, val address: JSONObject?)
    private class AffiliateLink(val code: String, val uid: String, val link: String, val created: String) {
        var clicks = 0
        var earnings = 0.0
    }

    private val data = JSONObject(dataFile.readText())
    private val products = data.getJSONObject("products")
    private val users = HashMap<String, User>()
    private val orders = ArrayList<Order>()
    private val links = ArrayList<AffiliateLink>()
    private val messages = ArrayList<Pair<String, String>>()
    private val recharges = ArrayList<JSONObject>()
    private val withdrawals = ArrayList<JSONObject>()

    /** Starts the server on 127.0.0.1 (port 0 takes a free one); its base is http://127.0.0.1:PORT/api/. */
    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/api/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    private fun answer(exchange: HttpExchange) {
        val endpoint = exchange.requestURI.path.removePrefix("/api/")
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val request = if (type.startsWith("multipart/")) multipart(body, type.substringAfter("boundary=")) else
            JSONObject(String(body).ifBlank { "{}" })
        val result = synchronized(this) { call(endpoint, request) }
        val bytes = (result ?: fail("لا توجد خدمة بهذا الاسم")).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (result == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** One endpoint's answer to a request; null for an unknown endpoint. */
    fun call(endpoint: String, request: JSONObject): JSONObject? {
        val uid = request.optString("uid")
        if (endpoint == "register_user.php") return register(uid, request)
        val handler = handlers[endpoint] ?: return null
        return handler(uid, users[uid] ?: return fail("المستخدم غير موجود"), request)
    }

    private val handlers: Map<String, (String, User, JSONObject) -> JSONObject> = mapOf(
        "link_phone.php" to { _, user, request ->
            val phone = request.optString("phone")
            if (phone.isEmpty()) fail("رقم الهاتف مطلوب") else ok("تم حفظ رقم الهاتف").also { user.phone = phone }
        },
        "get_user_data.php" to { _, user, _ ->
            ok("").put("name", user.name).put("balance", money(user.balance)).put("phone", user.phone)
        },
        "submit_order.php" to { uid, _, request -> submitOrder(uid, request.optString("link").trim()) },
        "checkout_order.php" to { uid, user, request -> checkout(uid, user, request) },
        "get_orders.php" to { uid, _, _ ->
            ok("").put("orders", JSONArray(orders.filter { it.uid == uid }.reversed().map {
                JSONObject().put("id", it.id).put("product_link", it.link).put("status", "pending")
                    .put("admin_note", "").put("created_at", it.created)
            }))
        },
        "request_recharge.php" to { uid, _, request ->
            val amount = request.optString("amount").toDoubleOrNull() ?: 0.0
            val size = request.optInt("receipt_size", -1)
            when {
                amount <= 0 -> fail("المبلغ غير صحيح")
                size < 0 -> fail("صورة الوصل مطلوبة")
                else -> ok("تم إرسال طلب الشحن، سيتم تأكيده بعد مراجعة الوصل").also {
                    recharges.add(JSONObject().put("uid", uid).put("amount", amount).put("receipt_size", size).put("status", "pending"))
                }
            }
        },
        "submit_message.php" to { uid, _, request ->
            val message = request.optString("message").trim()
            if (message.isEmpty()) fail("الرسالة فارغة") else ok("تم إرسال رسالتك، سنرد عليك قريباً").also { messages.add(uid to message) }
        },
        "create_affiliate_link.php" to { uid, _, request -> createCode(uid, request.optString("link").trim()) },
        "get_my_links.php" to { uid, _, _ ->
            ok("").put("data", JSONArray(links.filter { it.uid == uid }.reversed().map {
                JSONObject().put("affiliate_code", it.code).put("created_date", it.created)
                    .put("clicks", it.clicks.toString()).put("earnings", money(it.earnings))
            }))
        },
        "request_withdrawal.php" to { _, user, request ->
            val amount = request.optDouble("amount", 0.0)
            when {
                user.phone.isEmpty() -> fail("يجب ربط رقم الهاتف قبل السحب")
                request.optString("name").isBlank() || request.optString("rip").isBlank() -> fail("الاسم ورقم RIP مطلوبان")
                amount <= 0 -> fail("المبلغ غير صحيح")
                amount > user.balance -> fail("رصيدك غير كافٍ")
                else -> ok("تم تقديم طلب السحب بنجاح").also {
                    user.balance -= amount
                    withdrawals.add(JSONObject(request.toString()).put("status", "pending"))
                }
            }
        },
    )

    private fun register(uid: String, request: JSONObject): JSONObject {
        if (uid.isEmpty()) return fail("المعرّف مطلوب")
        val email = request.optString("email")
        val phone = request.optString("phone")
        val balances = data.optJSONObject("balances") ?: JSONObject()
        val user = users.getOrPut(uid) {
            User("", "", "", balances.optDouble(email, balances.optDouble(phone, 0.0)))
        }
        request.optString("name").ifEmpty { null }?.let { user.name = it }
        email.ifEmpty { null }?.let { user.email = it }
        phone.ifEmpty { null }?.let { user.phone = it }
        return ok("تم تسجيل المستخدم")
    }

    private fun submitOrder(uid: String, input: String): JSONObject {
        val link = if (input.matches(CODE)) {
            val affiliate = links.find { it.code == input } ?: return fail("الكود غير موجود")
            affiliate.clicks++
            affiliate.link
        } else input
        if (link.isEmpty()) return fail("الرابط مطلوب")
        products.optJSONObject(link)?.let { return JSONObject().put("status", "found").put("message", "تم العثور على المنتج").put("product", it) }
        if (orders.any { it.uid == uid && it.link == link }) return JSONObject().put("status", "duplicate").put("message", "هذا الطلب مسجل مسبقاً")
        orders.add(Order(orders.size + 1, uid, link, now(), null))
        return ok("تم تسجيل طلبك، سنراجعه ونحدد سعره")
    }

    private fun checkout(uid: String, user: User, request: JSONObject): JSONObject {
        val input = request.optString("link").trim()
        val affiliate = if (input.matches(CODE)) links.find { it.code == input } else null
        val link = affiliate?.link ?: input
        val product = products.optJSONObject(link) ?: return fail("المنتج غير متوفر")
        val address = JSONObject()
        for (field in listOf("wilaya", "baladiya", "address", "phone")) address.put(field, request.optString(field))
        if (listOf("wilaya", "baladiya", "address").any { address.getString(it).isBlank() }) return fail("عنوان التوصيل ناقص")
        val price = product.optString("price").toDoubleOrNull() ?: return fail("سعر المنتج غير معروف")
        if (user.balance < price) return fail("رصيدك غير كافٍ: سعر المنتج ${money(price)} د.ج ورصيدك ${money(user.balance)} د.ج")
        user.balance -= price
        orders.add(Order(orders.size + 1, uid, link, now(), address))
        if (affiliate != null && affiliate.uid != uid) {
            val commission = price * data.optDouble("commission_rate", 0.0)
            affiliate.earnings += commission
            users[affiliate.uid]?.let { it.balance += commission }
        }
        return ok("تم تأكيد طلبك وخصم ${money(price)} د.ج من رصيدك")
    }

    private fun createCode(uid: String, link: String): JSONObject {
        if (link.isEmpty()) return fail("الرابط مطلوب")
        val existing = links.find { it.uid == uid && it.link == link }
        val code = existing?.code ?: generateSequence { (1..6).map { ALPHABET.random() }.joinToString("") }
            .first { code -> links.none { it.code == code } }
            .also { links.add(AffiliateLink(it, uid, link, SimpleDateFormat("yyyy-MM-dd").format(Date()))) }
        return ok(if (existing == null) "تم إنشاء الكود التسويقي" else "لديك كود لهذا المنتج مسبقاً").put("code", code)
    }

    /** The fields of a multipart form; a file part gives NAME_size (its size in bytes) in place of its content. */
    private fun multipart(body: ByteArray, boundary: String): JSONObject {
        val form = JSONObject()
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            if ("filename=" in head) form.put(name + "_size", content.length)
            else form.put(name, String(content.toByteArray(Charsets.ISO_8859_1)))
        }
        return form
    }

    private fun ok(message: String) = JSONObject().put("status", "success").put("message", message)
    private fun fail(message: String) = JSONObject().put("status", "error").put("message", message)
    private fun money(amount: Double) = "%.2f".format(java.util.Locale.ROOT, amount)
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    companion object {
        private val CODE = Regex("^[a-zA-Z0-9]{6}$")
        private val ALPHABET = ('A'..'Z') + ('0'..'9')
    }
}

fun main(args: Array<String>) {
    val api = if (args.size > 1) ShopApi(File(args[1])) else ShopApi()
    val server = api.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Shop API replacement on http://127.0.0.1:${server.address.port}/api/")
}
