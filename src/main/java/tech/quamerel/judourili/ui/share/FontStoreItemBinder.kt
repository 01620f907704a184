/*
 * Shows one row of a font store list and keeps its download button in step with each font's state.
 * The binder makes a ViewHolder per row and, on each bind, sets the row's top padding and hands
 * the FontBean to the holder. The holder loads the cover, picks a button type from the bean's
 * download state, selection and category, and sends row clicks to the shared FontClickListener.
 * For a font that is downloading, it attaches a progress listener and a callback to that font's
 * task. When the download ends, the callback changes the bean's state and binds the same bean
 * again to redraw the button.
 */
package tech.quamerel.judourili.ui.share

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import tech.quamerel.judourili.util.onClick
import me.drakeet.multitype.ItemViewBinder
import okhttp3.ResponseBody
import progress.ImageProgressListener
import retrofit2.Call
import retrofit2.Response
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FontBean
import tech.quamerel.judourili.ui.share.tool.ShareToolFontButton
import tech.quamerel.judourili.util.FontUtil
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.UserSessionUtil
import java.lang.ref.WeakReference

class FontStoreItemBinder(private val clickListener: FontClickListener?): ItemViewBinder<FontBean, FontStoreItemBinder.ViewHolder>() {
    /**
     * Worked out once per binder: 10dp in pixels, used as the top padding of the first row.
     */
    private val padding = SizeUtils.dp2px(10f)

    override fun onBindViewHolder(holder: ViewHolder, item: FontBean) {
        // Rows are recycled, so every row not at position 0 is reset to no top padding instead of
        // keeping padding left from an earlier bind.
        val topPadding = if (holder.adapterPosition == 0) padding else 0
        holder.itemView.setPadding(0, topPadding, 0, 0)
        holder.setFontBean(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val itemView = inflater.inflate(R.layout.layout_font_store_item, parent, false)
        return ViewHolder(itemView, clickListener)
    }

    class ViewHolder(itemView: View, private val listener: FontClickListener?): RecyclerView.ViewHolder(itemView) {
        private val container = itemView.findViewById<ConstraintLayout>(R.id.cl_font_store_item_container)
        private val cover = itemView.findViewById<ImageView>(R.id.iv_font_store_cover)
        private val downloadButton = itemView.findViewById<ShareToolFontButton>(R.id.button_font_store_download)
        private var fontBean: FontBean? = null

        fun setFontBean(fontBean: FontBean?) {
            // The price and cover are set only when the bean differs by equals, so binding the
            // same bean again from a download callback does not reload the image; click and button
            // state below are still updated each time.
            if (this.fontBean != fontBean) {
                this.fontBean = fontBean
                if (fontBean == null) return
                downloadButton.setPrice(fontBean.price ?: "")
                // A missing or non-positive id shows the built-in default cover; a positive id
                // loads a thumbnail through Glide, but only while the network is available.
                if ((fontBean.id ?: 0L) > 0L) {
                    if (NetworkUtils2.isNetworkAvailable(itemView.context)) {
                        val cover = ImageSaveUtils.getThumbnailUrl(fontBean.cover, 0)
                        Glide.with(itemView.context)
                            .load(cover)
                            .into(this.cover)
                    }
                } else {
                    this.cover.setImageResource(R.drawable.ic_share_tool_font_default)
                }
            }

            // The lambda reads this.fontBean when clicked, so it passes whichever bean the holder
            // shows at that moment.
            container.onClick {
                listener?.onFontClick(this.fontBean)
            }

            // download state 1: downloaded, 2: downloading
            if (this.fontBean?.downloadState == 1) {
                if (this.fontBean?.selected == true)
                    downloadButton.setButtonType(6)
                else
                    downloadButton.setButtonType(1)
            } else if (this.fontBean?.downloadState == 2) {
                downloadButton.setButtonType(5)
                // Weak references let the holder and button be freed while the task still holds
                // its listeners; a missing url looks up the task by an empty key, and if no task
                // is found no listeners are attached.
                val weakButton = WeakReference(downloadButton)
                val weakHolder = WeakReference(this)
                val task = FontUtil.getInstance().getTask(this.fontBean!!.url ?: "")
                task?.setProgressListener(DownloadProgressListener(weakButton))
                task?.setCallback(FontDownloadCallback(WeakReference(this.fontBean), weakHolder))
            } else {
                when (this.fontBean?.category) {
                    "free" -> {
                        downloadButton.setButtonType(0)
                    }
                    "unlock" -> {
                        if (this.fontBean?.isDownloadable == true || UserSessionUtil.isBindPhone())
                            downloadButton.setButtonType(0)
                        else
                            downloadButton.setButtonType(2)
                    }
                    "pay" -> {
                        if (this.fontBean?.isDownloadable == true || UserSessionUtil.isBindPhone())
                            downloadButton.setButtonType(0)
                        else
                            downloadButton.setButtonType(4)
                    }
                    "member" -> {
                        downloadButton.setButtonType(3)
                    }
                }
            }
        }

        /**
         * Progress is posted to the UI thread before it reaches the button, and it is dropped once
         * the button has been garbage-collected.
         */
        class DownloadProgressListener(private val buttonRef: WeakReference<ShareToolFontButton>): ImageProgressListener {
            override fun onProgress(progress: Int) {
                ThreadUtils.runOnUiThread {
                    val button = buttonRef.get()
                    button?.setProgress(progress)
                }
            }
        }

        class FontDownloadCallback(private val fontRef: WeakReference<FontBean?>,
                                   private val holderRef: WeakReference<ViewHolder>): FontUtil.DownloadCallback {
            override fun onSuccess(
                url: String,
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // The url check ties the result to this bean; the rebind only happens if the
                // holder still shows the same bean instance, so a holder recycled for another font
                // is left alone.
                if (fontRef.get()?.url == url) {
                    fontRef.get()?.downloadState = 1
                    val holder = holderRef.get()
                    if (holder?.fontBean === fontRef.get()) holder?.setFontBean(fontRef.get())
                }
            }

            override fun onFailure2(url: String, call: Call<ResponseBody>, t: Throwable) {
                if (fontRef.get()?.url == url) {
                    // State 0 makes the next bind skip both download branches and choose the
                    // button from the category again.
                    fontRef.get()?.downloadState = 0
                    holderRef.get()?.takeIf { it.fontBean === fontRef.get() }?.setFontBean(fontRef.get())
                }
            }
        }
    }

    interface FontClickListener {
        fun onFontClick(fontBean: FontBean?)
    }
}
