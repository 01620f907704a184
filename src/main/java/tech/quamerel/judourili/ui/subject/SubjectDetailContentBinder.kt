/*
 * Binds a SubjectBean into one RecyclerView row through a MultiType ItemViewBinder. The row shows
 * an optional award notice, title, summary and activity banner, and passes taps on the award and
 * the banner to an OnItemClickListener. onCreateViewHolder inflates the row and gives the binder's
 * listener to each new ViewHolder. onBindViewHolder delegates to ViewHolder.bind, which remembers
 * the last bean and skips all work when an equal one arrives again. The row's top padding comes
 * from the bean's headerTopPadding, so that value has to be set before the bean is bound.
 */
package tech.quamerel.judourili.ui.subject

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SubjectBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

class SubjectDetailContentBinder(private val clickListener: OnItemClickListener) :
    ItemViewBinder<SubjectBean, SubjectDetailContentBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: SubjectBean) {
        holder.bind(item)
    }

    /**
     * Inflates without attaching to the parent, because RecyclerView adds the row itself, and
     * gives every new holder the listener this binder was built with.
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_subject_detail_content, parent, false)

        return ViewHolder(view).apply {
            listener = clickListener
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Last bean bound to this holder; bind compares against it to decide whether to redo the
         * work.
         */
        private var subjectBean: SubjectBean? = null
        var listener: OnItemClickListener? = null
            set(listener) {
                field = listener
            }

        private val awardLayout: ConstraintLayout =
            itemView.findViewById(R.id.cl_subject_award)
        private val activityLayout: ConstraintLayout =
            itemView.findViewById(R.id.cl_subject_activity)

        private val awardText: TextView =
            itemView.findViewById(R.id.tv_subject_award)
        private val activityImage: ImageView =
            itemView.findViewById(R.id.iv_subject_activity)
        private val titleText: TextView =
            itemView.findViewById(R.id.tv_subject_title)
        private val summaryText: TextView =
            itemView.findViewById(R.id.tv_subject_summary)

        fun bind(subjectBean: SubjectBean) {
            // Uses equality, so binding the same or an equal bean again leaves every view,
            // listener and image as it is.
            if (subjectBean != this.subjectBean) {
                this.subjectBean = subjectBean
                // Pushes the row down by headerTopPadding, which the header view writes into the
                // bean; when that value is 0 the row starts at the top of the item.
                itemView.setPadding(0, this.subjectBean!!.headerTopPadding, 0, 0)

                // Each of the four sections follows the same rule: a null or empty value hides the
                // whole view with GONE, so it takes no space.
                if (!this.subjectBean?.awardNotice.isNullOrEmpty()) {
                    awardLayout.visibility = View.VISIBLE
                    awardText.text = this.subjectBean?.awardNotice
                    awardLayout.setOnClickListener {
                        // The lambda reads the holder's subjectBean when the tap happens, so it
                        // uses whatever bean is stored at that moment.
                        listener?.onAwardClick(this.subjectBean!!.awardDetailUrl)
                    }
                } else {
                    awardLayout.visibility = View.GONE
                }

                if (!this.subjectBean?.title.isNullOrEmpty()) {
                    titleText.visibility = View.VISIBLE
                    titleText.text = this.subjectBean?.title
                } else {
                    titleText.visibility = View.GONE
                }

                if (!this.subjectBean?.summary.isNullOrEmpty()) {
                    summaryText.visibility = View.VISIBLE
                    summaryText.text = this.subjectBean?.summary
                } else {
                    summaryText.visibility = View.GONE
                }

                if (!this.subjectBean?.activityBanner.isNullOrEmpty()) {
                    activityLayout.visibility = View.VISIBLE
                    activityImage.setOnClickListener {
                        listener?.onActivityClick(this.subjectBean?.activityDetailUrl)
                    }
                    // Without a network the banner area stays visible, but no load starts, so the
                    // image keeps whatever it showed before.
                    if (NetworkUtils2.isNetworkAvailable(itemView.context)) {
                        Glide.with(itemView.context)
                            .load(
                                ImageSaveUtils.getThumbnailUrl(
                                    this.subjectBean!!.activityBanner, 0
                                )
                            )
                            .placeholder(R.drawable.img_placeholder)
                            .error(R.drawable.img_placeholder)
                            .into(activityImage)
                    }
                } else {
                    activityLayout.visibility = View.GONE
                }
            }
        }
    }

    interface OnItemClickListener {
        /**
         * Both callbacks take nullable URLs, so implementations must handle a missing link.
         */
        fun onAwardClick(awardNoticeUrl: String?)

        fun onActivityClick(activityDetailUrl: String?)
    }
}
