/*
 * Shows where a sentence comes from (a book-like reference or an author) plus a row of its tags,
 * and opens the matching detail screen when one is tapped. setSentenceBean stores the bean that
 * both the source click handler and openTag later read, so taps only act on the most recently
 * bound sentence. Reference wins over author both when drawing and when handling a click, so the
 * two always agree. Tag TextViews are made on demand and kept in tagContainer; later bindings
 * reuse them, show as many as needed and hide the rest.
 */
package tech.quamerel.judourili.ui.tag

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.ViewClickHelper

/**
 * The constructor requires a non-null AttributeSet, so the view is built by layout inflation
 * rather than from code.
 */
class TagDetailSentenceSourceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : ConstraintLayout(context, attrs) {

    /**
     * Null until the first setSentenceBean call; the source click handler does nothing while it is
     * null.
     */
    private var sentenceBean: SentenceBean? = null
    private val tagContainer: LinearLayout
    private val sourceLayout: LinearLayout
    private val coverImage: ImageView
    private val nameText: TextView

    /**
     * Converted from dp to pixels once at construction and reused for every tag view created
     * later.
     */
    private val tagHeight = SizeUtils.dp2px(20f)
    private val tagMarginStart = SizeUtils.dp2px(10f)
    private val tagPadding = SizeUtils.dp2px(5f)

    init {
        val view = inflate(getContext(), R.layout.layout_tag_detail_sentence_source_view, this)

        tagContainer = view.findViewById(R.id.ll_tag_detail_sentence_source_container)
        sourceLayout = view.findViewById(R.id.ll_tag_detail_sentence_source)
        coverImage = view.findViewById(R.id.iv_tag_detail_sentence_source_cover)
        nameText = view.findViewById(R.id.tv_tag_detail_sentence_source_name)

        // Uses the same order as setSentenceBean, reference first and author only without a
        // reference, and does nothing if the chosen item has no id.
        ViewClickHelper.setOnClick(sourceLayout) {
            //点击跳转到来源页
            if (sentenceBean?.reference != null) {
                sentenceBean!!.reference?.let {
                    it.id?.let { id ->
                        val parentActivity = ActivityUtils.getActivityByContext(context)
                        JumpRouter.openReferenceDetail(parentActivity, id.toString(), it)
                    }
                }
            } else if (sentenceBean?.author != null) {
                sentenceBean?.author?.let {
                    it.id?.let { id ->
                        val parentActivity = ActivityUtils.getActivityByContext(context)
                        JumpRouter.openAuthorDetail(parentActivity, id.toString(), sentenceBean!!.author)
                    }
                }
            }
        }
    }

    /**
     * index is the tag position captured when the TextView was created; reused views keep the same
     * position, so it always maps to tags[index] of the current bean.
     */
    private fun openTag(index: Int) {
        //点击跳转到标签页
        val tag = sentenceBean?.tags!![index]
        tag.id?.let {
            val parentActivity = ActivityUtils.getActivityByContext(context)
            JumpRouter.openTagDetail(parentActivity, it.toString(), tag)
        }
    }

    fun setSentenceBean(sentenceBean: SentenceBean) {
        this.sentenceBean = sentenceBean

        // With no reference, no author and no tags the whole view is hidden, and it returns before
        // touching any children, so earlier tag views stay as they were inside the hidden view.
        if (sentenceBean.reference == null
            && this.sentenceBean?.author == null
            && this.sentenceBean?.tags.isNullOrEmpty()
        ) {
            this.visibility = View.GONE
            return
        }
        // Read by the tag loop to decide whether the first tag needs a start margin to separate it
        // from the source block.
        var hasSource = true
        this.visibility = View.VISIBLE

        //展示来源
        if (this.sentenceBean?.reference != null) {
            sourceLayout.visibility = View.VISIBLE
            val background = GradientDrawable()
            // Reference backgrounds use 2dp corners while author backgrounds use 10dp, and each
            // image is rounded with the same radius as its background.
            background.cornerRadius = SizeUtils.dp2px(2f).toFloat()
            background.setColor(Color.parseColor("#33FFFFFF"))
            sourceLayout.background = background

            val reference = this.sentenceBean!!.reference
            nameText.text = reference!!.name ?: ""
            // Offline, no load is started, so coverImage keeps whatever image an earlier binding
            // put there.
            if (NetworkUtils2.isAvailable(context)) {
                val radius = SizeUtils.dp2px(2f)
                val requestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(radius))
                // The thumbnail request shows the local placeholder with the same crop and
                // rounding until the real cover arrives.
                val thumbnailRequest = Glide.with(context).load(R.drawable.img_head_placeholder).apply(requestOptions)
                if (!reference.cover.isNullOrEmpty()) {
                    val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(reference.cover!!, 5)
                    Glide.with(context).load(thumbnailUrl)
                        .placeholder(R.drawable.img_head_placeholder)
                        .error(R.drawable.img_head_placeholder)
                        .apply(requestOptions)
                        .thumbnail(thumbnailRequest)
                        .into(coverImage)
                } else {
                    Glide.with(context).load(R.drawable.img_head_placeholder)
                        .apply(requestOptions)
                        .into(coverImage)
                }
            }
        } else if (this.sentenceBean?.author != null) {
            sourceLayout.visibility = View.VISIBLE
            val background = GradientDrawable()
            background.cornerRadius = SizeUtils.dp2px(10f).toFloat()
            background.setColor(Color.parseColor("#33FFFFFF"))
            sourceLayout.background = background

            val author = this.sentenceBean!!.author
            nameText.text = author!!.name ?: ""
            if (NetworkUtils2.isAvailable(context)) {
                val radius = SizeUtils.dp2px(10f)
                val requestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(radius))
                val thumbnailRequest = Glide.with(context).load(R.drawable.ic_default_avatar).apply(requestOptions)
                if (!author.cover.isNullOrEmpty()) {
                    val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(author.cover!!, 5)
                    Glide.with(context).load(thumbnailUrl)
                        .placeholder(R.drawable.img_head_placeholder)
                        .error(R.drawable.ic_default_avatar)
                        .apply(requestOptions)
                        .thumbnail(thumbnailRequest)
                        .into(coverImage)
                } else {
                    Glide.with(context).load(R.drawable.ic_default_avatar)
                        .apply(requestOptions)
                        .into(coverImage)
                }
            }
        } else {
            // Without a source the block is removed from layout and hasSource turns off the first
            // tag's margin.
            sourceLayout.visibility = View.GONE
            hasSource = false
        }

        // One drawable instance is shared as the background of every tag view created during this
        // call.
        val childBackground = GradientDrawable()
        childBackground.cornerRadius = SizeUtils.dp2px(2f).toFloat()
        childBackground.setColor(Color.parseColor("#33FFFFFF"))
        val tagList = this.sentenceBean?.tags
        val tagSize: Int = tagList?.size ?: 0
        for (i in 0 until tagSize) {
            // Tag i lives at child i + 1 because child 0 is not a tag; a new TextView is only
            // built when that slot does not exist yet.
            val textView: TextView = if (tagContainer.getChildAt(i + 1) == null){
                val child = TextView(context)
                child.setTextColor(Color.parseColor("#FFFFFF"))
                child.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                child.setPadding(tagPadding, 0, tagPadding, 0)
                child.gravity = Gravity.CENTER
                tagContainer.addView(child)
                child.background = childBackground
                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tagHeight)
                layoutParams.marginStart = tagMarginStart
                child.layoutParams = layoutParams
                // The listener captures i once at creation; because the view stays at slot i + 1,
                // later bindings do not need a new listener.
                child.setOnClickListener { v: View? -> openTag(i) }
                child
            } else {
                val child = tagContainer.getChildAt(i + 1) as TextView
                child.visibility = View.VISIBLE
                child
            }
            // Only the first tag changes margin: with a source it keeps tagMarginStart, without
            // one it starts flush at 0.
            if (i == 0) {
                val params = textView.layoutParams as LinearLayout.LayoutParams
                params.marginStart = if (hasSource) tagMarginStart else 0
                textView.layoutParams = params
            }
            textView.text = tagList!![i].name ?: ""
        }
        // Hides leftover views from a longer earlier list, e.g. 5 tags before and 2 now gives
        // childCount 6, so slots 3 to 5 are hidden.
        if (tagContainer.childCount - 1 > tagSize) {
            for (i in tagSize + 1 until tagContainer.childCount) {
                val textView = tagContainer.getChildAt(i)
                textView?.visibility = View.GONE
            }
        }
    }
}
