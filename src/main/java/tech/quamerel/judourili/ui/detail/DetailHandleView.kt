/*
 * Builds a bar of four action items (favourite, comment, collect, share) plus a separate comment
 * text field, and forwards taps to clickListener as one of the HANDLE_TYPE constants. Callers push
 * state in through the setters: count strings replace the item labels, and the boolean setters
 * swap icons between the selected and plain versions. applyLightTheme recolours everything and
 * sets lightMode, which the later icon setters read to pick the light variants. It resets the
 * favourite and collect icons to unselected, so it belongs before setIsFavourite and
 * setIsCollected. Share and collect can be hidden, and getVisibleItem then returns null for them.
 */
package tech.quamerel.judourili.ui.detail

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.blankj.utilcode.util.StringUtils

import tech.quamerel.judourili.R
import tech.quamerel.judourili.ui.other.HandleItemView
import tech.quamerel.judourili.util.ViewClickHelper

/**
 * Only the two-argument constructor exists, so attrs must be non-null and the view is meant to be
 * inflated from XML.
 */
class DetailHandleView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs, 0) {

    interface OnHandleClickListener {
        fun onHandleClick(handleType: Int)
    }

    /**
     * Null until a caller sets it, and taps are dropped while it is null.
     */
    var clickListener: OnHandleClickListener? = null
    private lateinit var favouriteView: HandleItemView
    private lateinit var commentView: HandleItemView
    private lateinit var collectView: HandleItemView
    private lateinit var shareView: HandleItemView
    private lateinit var commentTextView: TextView
    private lateinit var lineView: View
    /**
     * Set by applyLightTheme and never cleared in this class. setIsFavourite and setIsCollected
     * read it to choose the light or the plain icon set.
     */
    private var lightMode = false

    companion object {
        const val HANDLE_TYPE_FAVORITE = 0
        const val HANDLE_TYPE_COMMENT = 1
        const val HANDLE_TYPE_COLLECT = 2
        const val HANDLE_TYPE_SHARE = 3
    }

    init {
        // Inflates with this view as parent, so the layout's views become children of this
        // ConstraintLayout and root is this view itself.
        val root = View.inflate(context, R.layout.layout_detail_handle, this)
        commentTextView = root.findViewById(R.id.tv_handle_comment)
        favouriteView = root.findViewById(R.id.view_handle_favourite)
        commentView = root.findViewById(R.id.view_handle_comment)
        collectView = root.findViewById(R.id.view_handle_collect)
        shareView = root.findViewById(R.id.view_handle_share)
        lineView = root.findViewById(R.id.view_handle_line)

        favouriteView.setIcon(R.drawable.ic_handle_favourite)
        commentView.setIcon(R.drawable.ic_handle_comment)
        collectView.setIcon(R.drawable.ic_handle_collect)
        shareView.setIcon(R.drawable.ic_handle_share)

        // The comment text field and the comment item both report HANDLE_TYPE_COMMENT, so the
        // listener cannot tell the two apart.
        ViewClickHelper.setOnClick(commentTextView) {
            clickListener?.onHandleClick(HANDLE_TYPE_COMMENT)
        }
        ViewClickHelper.setOnClick(favouriteView) {
            clickListener?.onHandleClick(HANDLE_TYPE_FAVORITE)
        }
        ViewClickHelper.setOnClick(commentView) {
            clickListener?.onHandleClick(HANDLE_TYPE_COMMENT)
        }
        ViewClickHelper.setOnClick(collectView) {
            clickListener?.onHandleClick(HANDLE_TYPE_COLLECT)
        }
        ViewClickHelper.setOnClick(shareView) {
            clickListener?.onHandleClick(HANDLE_TYPE_SHARE)
        }

        favouriteView.setText(StringUtils.getString(R.string.favourites))
        commentView.setText(StringUtils.getString(R.string.comment))
        collectView.setText(StringUtils.getString(R.string.collection))
        shareView.setText(StringUtils.getString(R.string.share))
    }

    /**
     * Null or empty falls back to the plain label. setCommentCountString("") shows the comment
     * string, while "12" shows 12.
     */
    fun setCommentCountString(countText: String?) {
        if (countText.isNullOrEmpty()) {
            commentView.setText(StringUtils.getString(R.string.comment))
        } else {
            commentView.setText(countText)
        }
    }

    /**
     * A null isFavourite counts as not favourited and gives the plain icon. The icon set follows
     * lightMode at the time of the call.
     */
    @kotlin.Suppress("ComplexCondition")
    fun setIsFavourite(isFavourite: Boolean?) {
        if (isFavourite != null && isFavourite) {
            if (lightMode) {
                favouriteView.setIcon(R.drawable.ic_handle_favourite_selected_light)
            } else {
                favouriteView.setIcon(R.drawable.ic_handle_favourite_selected)
            }
        } else {
            if (lightMode) {
                favouriteView.setIcon(R.drawable.ic_handle_favourite_light)
            } else {
                favouriteView.setIcon(R.drawable.ic_handle_favourite)
            }
        }
    }

    fun setFavouriteCountString(countText: String?) {
        if (countText.isNullOrEmpty()) {
            favouriteView.setText(StringUtils.getString(R.string.favourites))
        } else {
            favouriteView.setText(countText)
        }
    }

    @kotlin.Suppress("ComplexCondition")
    fun setIsCollected(isCollected: Boolean?) {
        if (isCollected != null && isCollected) {
            if (lightMode) {
                collectView.setIcon(R.drawable.ic_handle_collect_selected_light)
            } else {
                collectView.setIcon(R.drawable.ic_handle_collect_selected)
            }
        } else {
            if (lightMode) {
                collectView.setIcon(R.drawable.ic_handle_collect_light)
            } else {
                collectView.setIcon(R.drawable.ic_handle_collect)
            }
        }
    }

    fun hideShareView() {
        shareView.visibility = GONE
    }

    fun hideCollectView() {
        collectView.visibility = GONE
    }

    /**
     * Returns the item for handleType unless it is GONE. An INVISIBLE item still counts as
     * visible, and an unknown type such as 4 gives null.
     */
    fun getVisibleItem(handleType: Int): HandleItemView? {
        return when (handleType) {
            HANDLE_TYPE_FAVORITE -> {
                if (favouriteView.visibility != GONE) {
                    favouriteView
                } else {
                    null
                }
            }
            HANDLE_TYPE_COMMENT -> {
                if (commentView.visibility != GONE) {
                    commentView
                } else {
                    null
                }
            }
            HANDLE_TYPE_COLLECT -> {
                if (collectView.visibility != GONE) {
                    collectView
                } else {
                    null
                }
            }
            HANDLE_TYPE_SHARE -> {
                if (shareView.visibility != GONE) {
                    shareView
                } else {
                    null
                }
            }
            else -> null
        }
    }

    fun applyLightTheme() {
        lightMode = true
        val grayColor = Color.parseColor("#B3FFFFFF")
        collectView.setTextColor(grayColor)
        commentView.setTextColor(grayColor)
        favouriteView.setTextColor(grayColor)
        shareView.setTextColor(grayColor)
        lineView.setBackgroundColor(Color.parseColor("#1AECECED"))

        // The comment field's background must be a GradientDrawable, or the cast throws. The
        // drawable is changed in place and then set back on the view.
        val commentBackground = commentTextView.background as GradientDrawable
        commentBackground.setColor(Color.parseColor("#33F8F8F8"))
        commentTextView.background = commentBackground
        commentTextView.setTextColor(grayColor)

        // This resets favourite and collect to their unselected light icons and drops any selected
        // state shown before. setIsFavourite and setIsCollected must be called again to show that
        // state.
        commentView.setIcon(R.drawable.ic_handle_comment_light)
        collectView.setIcon(R.drawable.ic_handle_collect_light)
        favouriteView.setIcon(R.drawable.ic_handle_favourite_light)
        shareView.setIcon(R.drawable.ic_handle_share_light)
    }
}
