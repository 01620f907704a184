/*
 * Binds FontBean items of a multitype RecyclerView list to font cells. Each ViewHolder loads the
 * cover and price when the bound bean changes. On every bind it then reapplies the click handler
 * and picks a ShareToolFontButton state from the bean's downloadState, selected flag, category and
 * isDownloadable, and from whether the user has bound a phone. For a bean in the downloading state
 * it attaches to the FontUtil task for that URL. Progress goes straight to the button, while
 * completion or failure updates the bean's downloadState and rebinds the holder if it still shows
 * that bean.
 */
package tech.quamerel.judourili.ui.share.tool

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ThreadUtils
import com.bumptech.glide.Glide
import me.drakeet.multitype.ItemViewBinder
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import progress.ImageProgressListener
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FontBean
import tech.quamerel.judourili.util.FontUtil
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ViewClickHelper
import java.lang.ref.WeakReference

class ShareToolFontItemBinder(private val listener: OnFontClickListener?) : ItemViewBinder<FontBean, ShareToolFontItemBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: FontBean) {
        holder.setFontBean(item)
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        val view = inflater.inflate(R.layout.layout_share_tool_font_list_item, parent, false)
        return ViewHolder(view, listener)
    }

    class ViewHolder(itemView: View, private val listener: OnFontClickListener?) : RecyclerView.ViewHolder(itemView) {
        private val itemContainer: ConstraintLayout = itemView.findViewById(R.id.cl_share_tool_font_item_container)
        private val coverView: ImageView = itemView.findViewById(R.id.iv_share_font_cover)
        private val downloadButton: ShareToolFontButton = itemView.findViewById(R.id.button_share_font_download)
        private var fontBean: FontBean? = null
        fun setFontBean(fontBean: FontBean?) {
            // Cover and price are refreshed only for a bean unequal to the last one. Everything
            // below runs on every call, so calling again with the same bean refreshes the button
            // and the click handler.
            if (this.fontBean != fontBean) {
                this.fontBean = fontBean
                if (this.fontBean == null) return

                downloadButton.setPrice(fontBean?.price ?: "")

                // A null or non-positive id shows the bundled default cover instead of a network
                // image.
                if ((this.fontBean!!.id ?: 0L) <= 0L) {
                    coverView.setImageResource(R.drawable.ic_share_tool_font_default)
                } else {
                    // Without a network, the cover view is left untouched.
                    if (NetworkUtils2.isNetworkAvailable(itemView.context)) {
                        val coverUrl = ImageSaveUtils.getThumbnailUrl(this.fontBean!!.cover, 0)
                        Glide.with(itemView.context).load(coverUrl).into(coverView)
                    }
                }
            }

            // The click reads this.fontBean when it fires, so it reports whatever bean the holder
            // shows at that moment.
            ViewClickHelper.setOnClick(itemContainer) {
                listener?.onFontClick(this.fontBean)
            }


            // downloadState 1 means downloaded and 2 means downloading. Any other value is treated
            // as not downloaded and decided by category, and a category outside free, unlock, pay
            // and member leaves the button type from the previous bind.
            if (this.fontBean?.downloadState == 1) {
                if (this.fontBean?.selected == true) {
                    // downloaded && selected
                    downloadButton.visibility = View.VISIBLE
                    downloadButton.setButtonType(ShareToolFontButton.Type.USING)
                } else {
                    // downloaded && not selected
                    downloadButton.visibility = View.GONE
                    // Setting the type while hidden means the button does not come back in USING
                    // or DOWNLOADING once it is shown again.
                    downloadButton.setButtonType(ShareToolFontButton.Type.OPEN_AND_DOWNLOADED)
                }
                return
            } else {
                // not downloaded
                downloadButton.visibility = View.VISIBLE
                if (this.fontBean?.downloadState == 2) {
                    // downloading
                    downloadButton.setButtonType(ShareToolFontButton.Type.DOWNLOADING)
                    // Weak references let the download task outlive a recycled or destroyed cell
                    // without keeping its views or holder alive.
                    val buttonWeakReference = WeakReference(downloadButton)
                    val holderWeakReference = WeakReference(this)
                    // Without a task for this URL, nothing is attached and the button stays in
                    // DOWNLOADING at its last stored progress.
                    val task = FontUtil.getInstance().getTask(this.fontBean!!.url ?: "")
                    task?.setProgressListener(DownloadProgressListener(buttonWeakReference))
                    task?.setCallback(
                        FontDownloadCallback(
                            WeakReference(this.fontBean),
                            holderWeakReference
                        )
                    )
                    return
                } else {
                    // not download state
                    when (this.fontBean?.category) {
                        "free" -> {
                            // free
                            downloadButton.setButtonType(ShareToolFontButton.Type.OPEN_AND_NO_DOWNLOAD)
                        }

                        "unlock" -> {
                            // unlock ad
                            if (this.fontBean?.isDownloadable == true || UserSessionUtil.isBindPhone()) {
                                // A bean marked downloadable, or a user with a bound phone, gets
                                // the plain download state instead of the ad lock.
                                downloadButton.setButtonType(ShareToolFontButton.Type.OPEN_AND_NO_DOWNLOAD)
                            } else {
                                downloadButton.setButtonType(ShareToolFontButton.Type.LOCKED_AD)
                            }
                        }

                        "pay" -> {
                            // Pay fonts follow the same rule as unlock but fall back to
                            // LOCKED_PAY, whose title uses the price set above.
                            if (this.fontBean?.isDownloadable == true || UserSessionUtil.isBindPhone()) {
                                downloadButton.setButtonType(ShareToolFontButton.Type.OPEN_AND_NO_DOWNLOAD)
                            } else {
                                downloadButton.setButtonType(ShareToolFontButton.Type.LOCKED_PAY)
                            }
                        }

                        "member" -> {
                            // member
                            downloadButton.setButtonType(ShareToolFontButton.Type.LOCKED_MEMBER)
                        }


                    }
                }
            }
        }

        class FontDownloadCallback(private val reference: WeakReference<FontBean?>, private val holderReference: WeakReference<ViewHolder>) : FontUtil.DownloadCallback {
            override fun onSuccess(url: String, call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // This acts only if the bean's URL is still the downloaded one. It then marks the
                // bean downloaded and, if the holder still shows that bean, rebinds, which takes
                // the button out of DOWNLOADING.
                val bean = reference.get()
                if (bean?.url == url) {
                    bean.downloadState = 1
                    val holder = holderReference.get()
                    if (holder?.fontBean === bean) {
                        holder.setFontBean(bean)
                    }
                }
            }

            override fun onFailure2(url: String, call: Call<ResponseBody>, t: Throwable) {
                // Failure resets the bean to not downloaded. If the holder still shows this exact
                // object, it rebinds so the category-based button returns.
                if (reference.get()?.url == url) {
                    reference.get()?.downloadState = 0
                    holderReference.get()?.takeIf { it.fontBean === reference.get() }?.setFontBean(reference.get())
                }
            }


        }


        class DownloadProgressListener(private val reference: WeakReference<ShareToolFontButton>) : ImageProgressListener {
            override fun onProgress(progress: Int) {
                // Progress is posted to the main thread before it touches the button, and it is
                // dropped if the button has been collected.
                ThreadUtils.runOnUiThread {
                    reference.get()?.setProgress(progress)
                }
            }
        }


    }


    /**
     * Receives the holder's current bean, which may be null.
     */
    interface OnFontClickListener {
        fun onFontClick(fontBean: FontBean?)
    }
}
