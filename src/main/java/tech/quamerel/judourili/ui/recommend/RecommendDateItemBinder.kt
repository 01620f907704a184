/*
 * Binds RecommendDateBean items to date cards for a MultiTypeAdapter. The constructor flag fixes,
 * for every holder a binder creates, whether the date shows as a gradient-coloured label or as a
 * bottom line with slashes. Each ViewHolder keeps the last bound bean in a field, so the single
 * click handler set up in init reports the item currently shown. The background image cycles
 * through four drawables by adapter position.
 */
package tech.quamerel.judourili.ui.recommend

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.util.onClick
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.RecommendDateBean

/**
 * The listener may be null, in which case clicks do nothing; showBottomDate defaults to false,
 * which gives the top date label.
 */
class RecommendDateItemBinder (private val listener: OnDateClickListener?,
                               private val showBottomDate: Boolean = false)
    : ItemViewBinder<RecommendDateBean, RecommendDateItemBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.layout_recommend_date_item, parent, false)
        return ViewHolder(root, listener, showBottomDate)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: RecommendDateBean) {
        holder.bind(item)
    }


    /**
     * Receives the bean of the tapped card, or null if that holder has not been bound yet.
     */
    interface OnDateClickListener {
        fun onDateClick(bean: RecommendDateBean?)
    }

    class ViewHolder(itemView: View, listener: OnDateClickListener?, private val bottomDateMode: Boolean)
        : RecyclerView.ViewHolder(itemView) {
        private val bgImage: ImageView = itemView.findViewById(R.id.iv_recommend_item_bg)
        private val dateBgImage: ImageView = itemView.findViewById(R.id.iv_recommend_date_bg)
        private val dateText: TextView = itemView.findViewById(R.id.tv_recommend_date)
        private val titleText: TextView = itemView.findViewById(R.id.tv_recommend_date_title)
        private val bottomDateText: TextView = itemView.findViewById(R.id.tv_recommend_bottom_date)

        private var recommendDate: RecommendDateBean? = null

        /**
         * Visibility is set once per holder because the mode never changes after construction;
         * bind only writes text into the views chosen here.
         */
        init {
            if (bottomDateMode) {
                bottomDateText.visibility = View.VISIBLE
                dateBgImage.visibility = View.GONE
                dateText.visibility = View.GONE
            } else {
                bottomDateText.visibility = View.GONE
                dateBgImage.visibility = View.VISIBLE
                dateText.visibility = View.VISIBLE
                // Gradient text color, applied once the date view has been measured
                dateText.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener{
                    override fun onPreDraw(): Boolean {
                        // Removing the listener first makes the gradient run once per holder, at
                        // its first draw, when measuredHeight is known.
                        dateText.viewTreeObserver.removeOnPreDrawListener(this)
                        // Vertical gradient running from the top to the bottom of the measured
                        // text and clamped outside that range.
                        val shader = LinearGradient(
                                0f,
                                0f,
                                0f,
                                dateText.measuredHeight.toFloat(),
                                Color.parseColor("#EBD9AD"),
                                Color.parseColor("#CBB487"),
                                Shader.TileMode.CLAMP
                        )
                        val paint = dateText.paint
                        paint.shader = shader
                        dateText.invalidate()
                        // Returning false cancels this frame, and the invalidate above schedules a
                        // redraw with the shader in place.
                        return false
                    }
                })
            }

            itemView.findViewById<View>(R.id.cl_recommend_date_container).onClick {
                listener?.onDateClick(recommendDate)
            }
        }

        fun bind(recommendDate: RecommendDateBean) {
            this.recommendDate = recommendDate

            if (!bottomDateMode) {
                dateText.text = recommendDate.date ?: ""
            } else {
                // Bottom mode rewrites each hyphen, so a date of x-y-z shows as x / y / z; a null
                // date shows as empty text.
                bottomDateText.text = (recommendDate.date ?: "").replace("-", " / ")
            }
            titleText.text = recommendDate.title ?: ""

            // The background repeats every four positions: position 6 gives 6 % 4 = 2 and the
            // third image, and position 7 falls to the else branch and the fourth image.
            when {
                adapterPosition % 4 == 0 -> bgImage.setImageResource(R.drawable.img_recommend_item_bg_1)
                adapterPosition % 4 == 1 -> bgImage.setImageResource(R.drawable.img_recommend_item_bg_2)
                adapterPosition % 4 == 2 -> bgImage.setImageResource(R.drawable.img_recommend_item_bg_3)
                else -> bgImage.setImageResource(R.drawable.img_recommend_item_bg_4)
            }
        }
    }
}
