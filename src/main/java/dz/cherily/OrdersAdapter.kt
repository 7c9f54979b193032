/*
 * Binds a fixed list of Order objects to item_order rows in a RecyclerView. The holder looks up
 * the four TextViews once per inflated row, and onBindViewHolder fills them for each position.
 * Known status codes are mapped to a label and a colour, and unknown codes are shown as they are
 * in gray. The list is held by reference, so changing it afterwards needs an adapter notify call
 * to show up.
 */
package dz.cherily

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class OrdersAdapter(private val ordersList: List<Order>) : RecyclerView.Adapter<OrdersAdapter.OrderViewHolder>() {

    /**
     * Caches the row's views so rebinding a recycled row does not repeat the findViewById lookups.
     */
    class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvId: TextView = itemView.findViewById(R.id.tv_order_id)
        val tvStatus: TextView = itemView.findViewById(R.id.tv_status)
        val tvLink: TextView = itemView.findViewById(R.id.tv_link)
        val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false)
        return OrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val order = ordersList[position]
        // Order id 42 shows as "طلب #42".
        holder.tvId.text = "طلب #${order.id}"
        holder.tvLink.text = order.product_link
        holder.tvDate.text = order.created_at

        // تلوين الحالة حسب نوعها
        when (order.status) {
            "pending" -> {
                // Status codes must match exactly in lowercase; "Pending" falls through to the
                // else branch.
                holder.tvStatus.text = "قيد المراجعة ⏳"
                holder.tvStatus.setTextColor(Color.parseColor("#FF9800")) // برتقالي
            }
            "reviewed" -> {
                holder.tvStatus.text = "تمت المراجعة ✅"
                holder.tvStatus.setTextColor(Color.parseColor("#4CAF50")) // أخضر
            }
            "completed" -> {
                holder.tvStatus.text = "مكتمل 🎉"
                holder.tvStatus.setTextColor(Color.parseColor("#2196F3")) // أزرق
            }
            "cancelled" -> {
                holder.tvStatus.text = "ملغى ❌"
                holder.tvStatus.setTextColor(Color.RED)
            }
            else -> {
                // Every branch sets both text and colour, so a recycled row never keeps the
                // previous order's colour.
                holder.tvStatus.text = order.status
                holder.tvStatus.setTextColor(Color.GRAY)
            }
        }
    }

    /**
     * The row count follows the list's current size.
     */
    override fun getItemCount(): Int = ordersList.size
}
