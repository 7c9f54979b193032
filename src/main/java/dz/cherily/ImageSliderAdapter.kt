/*
 * Adapter that shows one image per URL in its list, each in an ImageView built in code that fills
 * its parent. The item count equals the list size. Each bound position loads that URL with Glide,
 * showing a gallery icon while loading and an alert icon if loading fails.
 */
package dz.cherily

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class ImageSliderAdapter(private val imageUrls: List<String>) : RecyclerView.Adapter<ImageSliderAdapter.SliderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SliderViewHolder {
        // إنشاء صورة برمجية تملأ الحاوية
        val imageView = ImageView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // CENTER_CROP scales the image to cover the whole view, keeping its aspect ratio and
            // cropping any overflow.
            scaleType = ImageView.ScaleType.CENTER_CROP // لقص الصورة لتملأ العرض بدون تشويه
        }
        return SliderViewHolder(imageView)
    }

    override fun onBindViewHolder(holder: SliderViewHolder, position: Int) {
        val url = imageUrls[position]
        // Loading into a recycled holder's view replaces the request Glide made for it earlier, so
        // a reused view never ends up showing an older URL.
        Glide.with(holder.imageView.context)
            .load(url)
            .placeholder(android.R.drawable.ic_menu_gallery) // صورة مؤقتة أثناء التحميل
            .error(android.R.drawable.ic_dialog_alert) // صورة في حال فشل التحميل
            .into(holder.imageView)
    }

    override fun getItemCount(): Int {
        return imageUrls.size
    }

    inner class SliderViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)
}
