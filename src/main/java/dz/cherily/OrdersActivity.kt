/*
 * Shows the signed-in user's orders in a vertical RecyclerView. onCreate sets up the layout
 * manager and then calls fetchOrders. fetchOrders posts the user's uid to get_orders.php with
 * Volley and, if the reply's status is "success", turns each entry into an Order. It then attaches
 * a new OrdersAdapter over those orders. With no signed-in user, nothing is requested and the list
 * stays empty.
 */
package dz.cherily

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject

class OrdersActivity : AppCompatActivity() {

    private lateinit var rvOrders: RecyclerView
    private lateinit var adapter: OrdersAdapter
    /**
     * Each fetchOrders call appends to this list without clearing it. It is called only once, from
     * onCreate.
     */
    private val ordersList = mutableListOf<Order>()
    
    /**
     * Built when the activity is constructed, from Api.BASE plus the script name.
     */
    private val GET_ORDERS_URL = "${Api.BASE}get_orders.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)

        rvOrders = findViewById(R.id.rv_orders)
        rvOrders.layoutManager = LinearLayoutManager(this)

        fetchOrders()
    }

    private fun fetchOrders() {
        // Returns silently when no one is signed in, with no message and no adapter.
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        val uid = currentUser.uid

        val jsonBody = JSONObject().apply { put("uid", uid) }
        val request = JsonObjectRequest(Request.Method.POST, GET_ORDERS_URL, jsonBody,
            { response ->
                if (response.getString("status") == "success") {
                    // id, product_link, status and created_at are read with get* and are required.
                    // admin_note is read with optString and defaults to empty.
                    val array = response.getJSONArray("orders")
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        ordersList.add(
                            Order(
                                obj.getInt("id"),
                                obj.getString("product_link"),
                                obj.getString("status"),
                                obj.optString("admin_note", ""),
                                obj.getString("created_at")
                            )
                        )
                    }
                    // The adapter is attached only after data arrives. Any status other than
                    // "success" leaves the RecyclerView without an adapter, so nothing is shown
                    // and no message appears.
                    adapter = OrdersAdapter(ordersList)
                    rvOrders.adapter = adapter
                }
            },
            { Toast.makeText(this, "خطأ في الاتصال", Toast.LENGTH_SHORT).show() }
        )
        // A new request queue is created for each call.
        Volley.newRequestQueue(this).add(request)
    }
}
