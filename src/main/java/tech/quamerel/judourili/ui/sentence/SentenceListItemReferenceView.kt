/*
 * Shows a horizontal row with an optional reference (a cover image and a name) followed by one
 * text chip per tag, cut to the row's width. Callers store data with setReference and setTags,
 * then call updateViews, which applies it to the child views. Children 0 and 1 are always the
 * cover and the name. Tag chips start at child 2 and are reused across calls; extra chips are
 * hidden, not removed. During measuring, any child that overflows the row is set GONE, and clicks
 * go to the single ClickListener.
 */
package tech.quamerel.judourili.ui.sentence

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

class SentenceListItemReferenceView(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs, 0) {

    /**
     * Set only by setReference. updateViews reads it to pick chip start margins, and onMeasure
     * reads it to decide which children add no gap.
     */
    private var hasReference = false

    private var reference: ReferenceBean? = null

    private var tags: List<TagBean>? = null

    private val coverImage =
        ImageView(context).apply {
            contentDescription = null
            scaleType = ImageView.ScaleType.CENTER_CROP
        }

    private val nameText: TextView

    /**
     * Used as horizontal text padding, as the start margin between chips, and as the per-child gap
     * counted in onMeasure.
     */
    private val padding = SizeUtils.dp2px(4f)

    /**
     * Width and height of the cover, and height of the name and every chip, so the row lines up.
     */
    private val imageSize = SizeUtils.dp2px(20f)

    private var clickListener: ClickListener? = null

    init {
        orientation = HORIZONTAL

        addView(coverImage, LinearLayout.LayoutParams(imageSize, imageSize))

        nameText = TextView(context).apply {
            setTextSize(COMPLEX_UNIT_SP, 12f)
            setTextColor(Color.parseColor("#999999"))
            setPadding(padding, 0, padding, 0)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setSingleLine()
            gravity = Gravity.CENTER
            maxWidth = SizeUtils.dp2px(170f)
            setBackgroundColor(Color.parseColor("#F8F8F8"))
        }
        addView(nameText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, imageSize))
        // The lambda reads the reference field at click time, so a later setReference changes what
        // is reported without reattaching listeners.
        coverImage.onClick {
            clickListener?.onReferenceClick(reference)
        }
        nameText.onClick {
            clickListener?.onReferenceClick(reference)
        }
    }

    fun setClickListener(listener: ClickListener) {
        clickListener = listener
    }

    /**
     * Only stores the value; nothing on screen changes until updateViews runs.
     */
    fun setReference(reference: ReferenceBean?) {
        this.reference = reference
        hasReference = reference != null
    }

    fun setTags(tags: List<TagBean>?) {
        this.tags = tags
    }

    fun updateViews() {
        // When both are absent it returns before touching any child, so views keep whatever state
        // the previous call left.
        if (reference == null && tags.isNullOrEmpty()) return

        if (reference != null) {
            coverImage.visibility = VISIBLE
            nameText.visibility = VISIBLE
            nameText.text = reference?.name ?: ""
            // Offline, no load is started, so the cover shows the placeholder.
            if (NetworkUtils2.isNetworkAvailable(context)) {
                val options = RequestOptions().transform(CenterCrop())
                val request = Glide.with(context)
                    .load(R.drawable.img_head_placeholder)
                    .apply(options)
                // With a blank cover, the placeholder itself goes through Glide with the same
                // center-crop options.
                if (reference!!.cover.isNullOrEmpty()) {
                    Glide.with(context)
                        .load(R.drawable.img_head_placeholder)
                        .apply(options)
                        .into(coverImage)
                } else {
                    // While the thumbnail URL loads, the placeholder request is shown as its
                    // thumbnail; the placeholder also appears if the load fails.
                    Glide.with(context)
                        .load(
                            ImageSaveUtils.getThumbnailUrl(
                                reference!!.cover,
                                5
                            )
                        )
                        .placeholder(R.drawable.img_head_placeholder)
                        .error(R.drawable.img_head_placeholder)
                        .apply(options)
                        .thumbnail(request)
                        .into(coverImage)
                }
            } else {
                // Clearing cancels any pending load into coverImage, so it cannot later overwrite
                // the placeholder set next.
                Glide.with(context).clear(coverImage)
                coverImage.setImageResource(R.drawable.img_head_placeholder)
            }
        } else {
            coverImage.visibility = GONE
            nameText.visibility = GONE
        }

        // The cover and name take children 0 and 1, so tag i lives at child i + 2.
        val startIndex = 2

        //ensure the num of views equals with the num of tags
        tags?.run {
            forEachIndexed { index, tag ->
                val tagText: TextView
                val childView = getChildAt(index + startIndex)
                if (childView == null) {
                    tagText = TextView(context)
                    tagText.setTextSize(COMPLEX_UNIT_SP, 12f)
                    tagText.setTextColor(Color.parseColor("#999999"))
                    tagText.setPadding(padding, 0, padding, 0)
                    tagText.maxLines = 1
                    tagText.ellipsize = TextUtils.TruncateAt.END
                    tagText.setSingleLine()
                    tagText.gravity = Gravity.CENTER
                    tagText.setBackgroundColor(Color.parseColor("#F8F8F8"))
                    addView(tagText)
                    val params = LayoutParams(LayoutParams.WRAP_CONTENT, imageSize)
                    // The first chip gets no start margin only when there is no reference, so the
                    // row starts flush: index 0 gets 0 without a reference and padding with one.
                    params.marginStart = if (index == 0 && !hasReference) 0 else padding
                    tagText.layoutParams = params
                } else {
                    (childView as TextView).visibility = VISIBLE
                    val params = childView.layoutParams as LayoutParams
                    params.marginStart = if (index == 0 && !hasReference) 0 else padding
                    childView.layoutParams = params
                    tagText = childView
                }
                tagText.text = tag.name ?: ""

                // The listener is replaced on every call, so a reused chip reports its current
                // tag.
                tagText.onClick {
                    clickListener?.onTagClick(tag)
                }
            }
        }

        // Example: three tags give index 5, so any chips at 5 and beyond left over from a longer
        // list are hidden; null tags give 2, hiding every chip.
        val spareViewIndex = startIndex.plus(this.tags?.size ?: 0)
        if (childCount > spareViewIndex) {
            for (i in spareViewIndex until childCount) {
                getChildAt(i)?.visibility = GONE
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Measures each child so measuredWidth holds a value for the width sum below.
        measureChildren(widthMeasureSpec, heightMeasureSpec)

        // hide every child from the first one that no longer fits in the row
        var availableSpaceLeft = measuredWidth
        var shouldVisible = true
        for (i in 0 until childCount) {
            val view = getChildAt(i)
            if (shouldVisible && view.visibility == VISIBLE) {
                // This stands in for each child's start gap. With a reference, the cover and name
                // add nothing. Without one, the first chip (child 2) adds nothing.
                var paddingTemp = padding
                if (hasReference) {
                    if (i < 2) paddingTemp = 0
                } else {
                    if (i == 2) paddingTemp = 0
                }
                val extraWidth = view.measuredWidth.plus(paddingTemp)
                availableSpaceLeft -= extraWidth
            }
            // The check runs for hidden children too, so once the space goes negative every later
            // child is hidden. Example: width 300 with visible costs 100, 120 and 90 leaves -10,
            // so the third child and all after it go GONE.
            if (availableSpaceLeft < 0) {
                view.visibility = GONE
                shouldVisible = false
            }
        }
    }

    /**
     * Only one listener is held; each setClickListener call replaces the previous one.
     */
    interface ClickListener {
        fun onTagClick(tag: TagBean?)
        fun onReferenceClick(reference: ReferenceBean?)
    }

}
