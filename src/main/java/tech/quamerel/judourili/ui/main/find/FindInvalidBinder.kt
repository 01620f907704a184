/*
 * Renders a fallback row for a FindBean: a fixed update image plus a button that calls the
 * optional listener's onRetry. The click handler is attached once in the holder's init, while each
 * bind reloads the image with Glide when the network is available.
 */
package tech.quamerel.judourili.ui.main.find

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestOptions
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FindBean
import tech.quamerel.judourili.util.NetworkUtils2

class FindInvalidBinder(private val listener: FindActionListener?): ItemViewBinder<FindBean, FindInvalidBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: FindBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_find_invalid, parent, false)
        return ViewHolder(view, listener)
    }

    class ViewHolder(itemView: View, private val listener: FindActionListener?) : RecyclerView.ViewHolder(itemView) {
        private val coverView = itemView.findViewById<ImageView>(R.id.iv_find_invalid_cover)
        private val buttonView = itemView.findViewById<TextView>(R.id.tv_find_invalid_button)
        private var bean: FindBean? = null

        init {
            // Attached at creation so it works for whatever item the holder later shows; with a
            // null listener, taps do nothing.
            ViewClickHelper.setOnClick(buttonView) {
                listener?.onRetry()
            }
        }

        fun bind(bean: FindBean?) {
            this.bean = bean
            // Without a network the cover is not loaded, so it keeps whatever it last showed.
            if (NetworkUtils2.isAvailable(itemView.context)) {
                val radius = SizeUtils.dp2px(10f).toFloat()
                // CenterCrop runs first, then only the top two corners are rounded by 10 dp
                // converted to pixels, and the bottom corners stay square.
                val options = RequestOptions().transform(CenterCrop(), GranularRoundedCorners(radius, radius, 0f, 0f))
                Glide.with(itemView.context)
                    .load(R.drawable.img_find_update)
                    .apply(options)
                    .into(coverView)
            }
        }
    }
}
