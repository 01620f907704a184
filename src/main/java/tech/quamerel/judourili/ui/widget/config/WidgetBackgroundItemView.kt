/*
 * Draws one swatch in the background picker, with a look chosen by the WidgetBackgroundBean's
 * backgroundType: a linear gradient, a solid color, a downloaded thumbnail, or a photo-library
 * button with an icon and a label. Private getters create the child views and the shared
 * GradientDrawable on first use, so an item only builds what it has needed. setItemSelected shows
 * or hides a highlight view layered under the content. A click reports the item's Int tag to an
 * ItemClickListener, so the owner must set that tag before the item can be clicked.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.lang.ref.WeakReference
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBackgroundBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.WidgetUtil

class WidgetBackgroundItemView constructor(context: Context) : RelativeLayout(context, null, 0) {

    /**
     * The gradient and color types share one instance. Its 10dp corners and 1dp stroke are set
     * once at creation and kept across setBackgroundBean calls.
     */
    private var gradientDrawable: GradientDrawable? = null
    private var imageView: ImageView? = null
    private var contentLayout: LinearLayout? = null
    private var iconView: ImageView? = null
    private var labelView: TextView? = null
    private var selectionView: View? = null
    /**
     * Tracks the highlight state so setItemSelected can skip repeat updates. It starts false,
     * matching an item that has no selection view yet.
     */
    private var selected = false

    /**
     * Each lazy getter creates its view or drawable on the first call and returns the cached one
     * after that.
     */
    private fun getGradientDrawable(): GradientDrawable {
        if (this.gradientDrawable == null) {
            gradientDrawable = GradientDrawable()
            gradientDrawable!!.cornerRadius = SizeUtils.dp2px(10f).toFloat()
            gradientDrawable!!.setStroke(SizeUtils.dp2px(1f), Color.parseColor("#DDDDDD"))
            gradientDrawable!!.gradientType = GradientDrawable.LINEAR_GRADIENT
        }
        return gradientDrawable!!
    }

    /**
     * Fills the whole item, and the 1dp padding insets the bitmap from the item's edges.
     */
    private fun getImageView(): ImageView {
        if (imageView == null) {
            imageView = ImageView(context)
            imageView!!.contentDescription = null
            imageView!!.scaleType = ImageView.ScaleType.FIT_XY
            addView(imageView)
            imageView!!.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val padding = SizeUtils.dp2px(1f)
            imageView!!.setPadding(padding, padding, padding, padding)
        }
        return imageView!!
    }

    private fun getContentLayout(): LinearLayout {
        if (contentLayout == null) {
            contentLayout = LinearLayout(context)
            contentLayout!!.orientation = LinearLayout.HORIZONTAL
            contentLayout!!.gravity = Gravity.CENTER
            addView(contentLayout)
            contentLayout!!.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return contentLayout!!
    }

    private fun getIconView(): ImageView {
        if (iconView == null) {
            iconView = ImageView(context)
            iconView!!.contentDescription = null
            // Needs contentLayout to exist already; the custom_image branch calls getContentLayout
            // first. Calling this before then would throw on the null assertion.
            contentLayout!!.addView(iconView)
            val len = SizeUtils.dp2px(18f)
            iconView!!.layoutParams = LinearLayout.LayoutParams(len, len)
        }
        return iconView!!
    }

    private fun getLabelView(): TextView {
        if (labelView == null) {
            labelView = TextView(context)
            labelView!!.textSize = 13f
            labelView!!.gravity = 15
            labelView!!.includeFontPadding = false
            contentLayout!!.addView(labelView)
            labelView!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = SizeUtils.dp2px(2f)
            }
        }
        return labelView!!
    }

    private fun getSelectionView(): View {
        if (selectionView == null) {
            selectionView = View(context)
            selectionView!!.setBackgroundResource(R.drawable.bg_widget_edit_config_item_selected)
            // It is inserted at child index 0 so it is drawn beneath every other child. The
            // negative margins make it reach 4dp past the item on each side, which only shows
            // where the parents do not clip their children.
            addView(selectionView, 0)
            val margin = -SizeUtils.dp2px(4f)
            selectionView!!.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .apply {
                    topMargin = margin
                    bottomMargin = margin
                    marginStart = margin
                    marginEnd = margin
                }
        }
        return selectionView!!
    }

    /**
     * Unknown types match no branch and leave the item as it was. The non-image branches hide any
     * image or content views made earlier, because the same item can be rebound to another type.
     */
    fun setBackgroundBean(backgroundBean: WidgetBackgroundBean) {
        when (backgroundBean.backgroundType) {
            "gradient" -> {
                this.contentLayout?.visibility = View.GONE
                this.imageView?.visibility = View.GONE
                // Any direction other than the seven listed, including null, gives TR_BL.
                when (backgroundBean.gradientDirection) {
                    "to_b" -> getGradientDrawable().orientation = GradientDrawable.Orientation.TOP_BOTTOM
                    "to_l" -> getGradientDrawable().orientation = GradientDrawable.Orientation.RIGHT_LEFT
                    "to_r" -> getGradientDrawable().orientation = GradientDrawable.Orientation.LEFT_RIGHT
                    "to_t" -> getGradientDrawable().orientation = GradientDrawable.Orientation.BOTTOM_TOP
                    "to_br" -> getGradientDrawable().orientation = GradientDrawable.Orientation.TL_BR
                    "to_tl" -> getGradientDrawable().orientation = GradientDrawable.Orientation.BR_TL
                    "to_tr" -> getGradientDrawable().orientation = GradientDrawable.Orientation.BL_TR
                    else -> getGradientDrawable().orientation = GradientDrawable.Orientation.TR_BL
                }
                // Missing endpoint colors default to white. Color.parseColor throws
                // IllegalArgumentException on a string it cannot parse.
                getGradientDrawable().setColors(
                    listOf<Int>(
                        Color.parseColor(backgroundBean.gradientFromColor ?: "#FFFFFF"),
                        Color.parseColor(backgroundBean.gradientToColor ?: "#FFFFFF")
                    ).toIntArray()
                )
                background = getGradientDrawable()
            }
            "color" -> {
                this.contentLayout?.visibility = View.GONE
                this.imageView?.visibility = View.GONE
                // setColor switches the shared drawable to a solid fill, replacing the colors from
                // an earlier gradient bind.
                getGradientDrawable().setColor(Color.parseColor(backgroundBean.backgroundColor ?: "#FFFFFF"))
                background = getGradientDrawable()
            }
            "image" -> {
                this.contentLayout?.visibility = View.GONE
                getImageView().visibility = View.VISIBLE

                // Swaps any gradient background for the drawable resource, with the thumbnail
                // loading over it.
                setBackgroundResource(R.drawable.bg_widget_edit_config_item_normal)
                // With no network, no request is made and the image view keeps whatever bitmap it
                // already had.
                if (NetworkUtils2.isNetworkAvailable(context)) {
                    val url = ImageSaveUtils.getThumbnailUrl(backgroundBean.backgroundImageUrl, 4)
                    // The Glide target holds the view only weakly, so a load that finishes after
                    // the view is gone does nothing.
                    val weakImageView = WeakReference<ImageView>(getImageView())
                    Glide.with(context)
                        .asBitmap()
                        .load(url)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                // Scales the bitmap to a 40dp square with 10dp rounded corners,
                                // the same 40dp width that WidgetBackgroundView gives non-custom
                                // options.
                                val size = SizeUtils.dp2px(40f)
                                val cornerRadius = SizeUtils.dp2px(10f)
                                val bitmap = WidgetUtil.scaleAndRound(resource, size, size, cornerRadius)
                                val imageView = weakImageView.get()
                                imageView?.setImageBitmap(bitmap)
                            }

                            // Both callbacks are empty, so a cleared or failed load leaves the
                            // current image in place.
                            override fun onLoadCleared(placeholder: Drawable?) {}

                            override fun onLoadFailed(errorDrawable: Drawable?) {}
                        })
                }
            }
            "custom_image" -> {
                this.getContentLayout().visibility = View.VISIBLE
                this.getIconView().setImageResource(R.drawable.ic_widget_background_photolibrary)
                this.getLabelView().setText(R.string.widget_photo)

                this.getImageView().visibility = View.VISIBLE
                setBackgroundResource(R.drawable.bg_widget_edit_config_item_normal)
            }
        }
    }

    private var clickListener: ItemClickListener? = null

    init {
        ViewClickHelper.setOnClick(this) {
            // The tag must be an Int; if it is missing or of another type, the cast throws when
            // the item is clicked.
            clickListener?.onItemClick(tag as Int)
        }
    }

    fun setClickListener(listener: ItemClickListener) {
        clickListener = listener
    }

    /**
     * The highlight view is created only on the first selection. Deselecting an item that was
     * never selected changes nothing.
     */
    fun setItemSelected(selected: Boolean) {
        if (this.selected != selected) {
            this.selected = selected
            if (selected) {
                getSelectionView().visibility = View.VISIBLE
            } else {
                selectionView?.visibility = View.GONE
            }
        }
    }

    interface ItemClickListener {
        fun onItemClick(position: Int)
    }
}
