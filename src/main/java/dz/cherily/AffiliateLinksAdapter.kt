/*
 * Binds a list of affiliate links to rows inflated from item_affiliate_link, one row per list
 * entry. Each bound row shows the code as is, the date behind an Arabic label, the clicks, and the
 * earnings followed by a currency suffix. Its copy button puts that row's code on the clipboard
 * and confirms with a toast.
 */
package dz.cherily

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

class AffiliateLinksAdapter(private val links: List<AffiliateLinkModel>,
    private val context: Context) :
    RecyclerView.Adapter<AffiliateLinksAdapter.LinkViewHolder>() {

    /**
     * Each row's five views are looked up once, when the row is inflated, so rebinding a recycled
     * row does no further lookups.
     */
    class LinkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCode: TextView = view.findViewById(R.id.tv_item_code)
        val tvDate: TextView = view.findViewById(R.id.tv_item_date)
        val tvClicks: TextView = view.findViewById(R.id.tv_item_clicks)
        val tvEarnings: TextView = view.findViewById(R.id.tv_item_earnings)
        val btnCopy: ImageButton = view.findViewById(R.id.btn_item_copy)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_affiliate_link, parent, false)
        return LinkViewHolder(view)
    }

    override fun onBindViewHolder(holder: LinkViewHolder, position: Int) {
        val link = links[position]


        holder.tvCode.text = link.code
        holder.tvDate.text = "تاريخ الإنشاء: ${link.date}"
        holder.tvClicks.text = link.clicks
        holder.tvEarnings.text = "${link.earnings} د.ج"


        // The listener is replaced on every bind, so a recycled row copies the code of the link it
        // shows now, not the one it showed before.
        holder.btnCopy.setOnClickListener {
            // The clipboard service comes from the context passed to the adapter, not from the row
            // view.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Affiliate Code", link.code)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "تم نسخ الكود: ${link.code}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun getItemCount() = links.size
}
