/*
 * A list cell that draws one sentence: a header showing the author or the reference, the text, the
 * pictures, the contributor, a strip for the reference and tags, and an action bar. Taps are
 * passed up to a ContentClickListener. The host should set type and call setIsAuthorCell before it
 * assigns sentenceBean. The sentenceBean setter reads both values to choose the header source and
 * to decide whether to refresh the bar. The type setter changes only padding and bar visibility.
 * The two child views report their clicks back through this class's listener methods, and those
 * methods forward them to the host. Glide loads the images with rounded corners and falls back to
 * local drawables when the device is offline.
 */
package tech.quamerel.judourili.ui.sentence

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.NumberFormatter
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * Implements both child click interfaces so the handle bar and the reference strip send their taps
 * to this view first.
 */
class SentenceListItemContentView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs, 0), ListHandleView.ClickListener, SentenceListItemReferenceView.ClickListener {
    /**
     * Every argument is nullable because each one is read from sentenceBean at tap time, and the
     * bean, or that field of it, may be null.
     */
    interface ContentClickListener {
        fun onSentenceClicked(sentence: SentenceBean?)
        fun onAuthorClicked(author: AuthorBean?)
        fun onReferenceClicked(reference: ReferenceBean?)
        fun onUserClicked(user: UserBean?)
        fun onTagClick(tag: TagBean?)
        fun onMoreClick(sentence: SentenceBean?)
        fun onHandle(sentence: SentenceBean?, handleType: Int)
    }

    /**
     * Types 1 and 3 hide the action bar and add 20dp of bottom padding. Any other value shows the
     * bar with no padding. Type 3 also turns on picsView detail mode. Changing type after
     * sentenceBean has been set does not rebind the bar's counts.
     */
    var type = 0
        set(value) {
            field = value
            val pxBottom = SizeUtils.dp2px(20f)
            if (value == 3) {
                picsView.inDetail = true
            }
            if (value == 1 || value == 3) {
                container.setPadding(0, 0, 0, pxBottom)
                handleView.visibility = View.GONE
            } else {
                container.setPadding(0, 0, 0, 0)
                handleView.visibility = View.VISIBLE
            }
        }

    /**
     * Sizes are converted from dp to pixels once, at construction. The author cover uses the
     * largest radius and the reference cover the smallest.
     */
    private val authorCornerRadius = SizeUtils.dp2px(18f)
    private val referenceCornerRadius = SizeUtils.dp2px(2f)
    private val contributorCornerRadius = SizeUtils.dp2px(10f)
    /**
     * Defaults to true. Only setIsAuthorCell changes it, and it is read only in the sentenceBean
     * setter.
     */
    private var authorCell = true
    var clickListener: ContentClickListener? = null
    /**
     * Each assignment rebinds every child view from the new value, so a recycled cell shows
     * nothing left over from its previous sentence.
     */
    var sentenceBean: SentenceBean? = null
        set(value) {
            field = value
            // In type 2 the choice depends on authorCell. A non-author cell whose sentence has a
            // reference shows the reference. Otherwise the author is used even when it is null,
            // which gives an empty name and the default avatar.
            if (type == 2) {
                if (!authorCell && value?.reference != null) {
                    bindSourceClicks(false)
                    bindSource(value.reference?.name, value.reference?.cover, value.reference?.isVerified, referenceCornerRadius, R.drawable.img_head_placeholder)
                } else {
                    bindSourceClicks(true)
                    bindSource(value?.author?.name, value?.author?.cover, value?.author?.isVerified, authorCornerRadius, R.drawable.ic_default_avatar)
                }
            } else {
                // In the other types the author wins whenever it exists. For example, in type 0
                // with no author and a reference, the header shows the reference name with 2dp
                // corners and the head placeholder.
                if (value?.author != null) {
                    bindSourceClicks(true)
                    bindSource(value.author?.name, value.author?.cover, value.author?.isVerified, authorCornerRadius, R.drawable.ic_default_avatar)
                } else {
                    bindSourceClicks(false)
                    bindSource(value?.reference?.name, value?.reference?.cover, value?.reference?.isVerified, referenceCornerRadius, R.drawable.img_head_placeholder)
                }
            }
            // The bar is only filled in for types where the type setter made it visible.
            if (type != 1 && type != 3) {
                bindHandleState()
            }
            if (value?.content?.isNotEmpty() == true) {
                contentText.visibility = View.VISIBLE
                contentText.text = value.content
            } else {
                contentText.visibility = View.GONE
            }
            if (value?.pictures?.isNotEmpty() == true) {
                picsView.visibility = View.VISIBLE
                picsView.setPics(value.pictures!!)
            } else {
                picsView.visibility = View.GONE
            }
            if (value?.user != null) {
                contributorAvatar.visibility = View.VISIBLE
                contributorName.visibility = View.VISIBLE
                contributorSuffix.visibility = View.VISIBLE
                bindContributor(value.user?.nickname, value.user?.avatar)
            } else {
                contributorAvatar.visibility = View.GONE
                contributorName.visibility = View.GONE
                contributorSuffix.visibility = View.GONE
            }
            // The reference row needs an author cell with both an author and a reference. Checked
            // against the header rules above, the reference therefore never appears in both the
            // header and this row.
            var invisible = true
            if (authorCell && value?.author != null && value.reference != null) {
                invisible = false
                referenceView.setReference(value.reference)
            } else {
                referenceView.setReference(null)
            }
            if (value?.tags?.isNotEmpty() == true) {
                invisible = false
                referenceView.setTags(value.tags)
            } else {
                referenceView.setTags(null)
            }
            // The strip stays hidden unless the reference row or the tags have something to show,
            // and updateViews is called only when it is visible.
            if (invisible) {
                referenceView.visibility = View.GONE
            } else {
                referenceView.visibility = View.VISIBLE
                referenceView.updateViews()
            }
        }

    /**
     * Every lateinit view is assigned in init from the inflated layout. Touching one before init
     * finishes would throw.
     */
    private lateinit var container: ConstraintLayout
    private lateinit var sourceCover: ImageView
    private lateinit var sourceName: TextView
    private lateinit var sourceVerified: ImageView
    private lateinit var moreIcon: ImageView
    private lateinit var contentText: TextView
    private lateinit var picsView: SentenceListPicsView
    private lateinit var referenceView: SentenceListItemReferenceView
    private lateinit var contributorAvatar: ImageView
    private lateinit var contributorName: TextView
    private lateinit var contributorSuffix: TextView
    private lateinit var handleView: ListHandleView

    init {
        // Inflates with this view as the root, so every findViewById below searches this cell's
        // own children.
        val contentView = inflate(context, R.layout.layout_sentence_list_item_content, this)
        container = contentView.findViewById(R.id.cl_sentence_container)
        sourceCover = contentView.findViewById(R.id.iv_sentence_source_cover)
        sourceName = contentView.findViewById(R.id.tv_sentence_source_name)
        sourceVerified = contentView.findViewById(R.id.iv_sentence_source_verified)
        moreIcon = contentView.findViewById(R.id.iv_sentence_more)
        contentText = contentView.findViewById(R.id.tv_sentence_content)
        picsView = contentView.findViewById(R.id.view_sentence_pics)
        referenceView = contentView.findViewById(R.id.view_sentence_reference_container)
        contributorAvatar = contentView.findViewById(R.id.iv_sentence_contributor_avatar)
        contributorName = contentView.findViewById(R.id.tv_sentence_contributor_name)
        contributorSuffix = contentView.findViewById(R.id.tv_sentence_contributor_suffix)
        handleView = contentView.findViewById(R.id.view_sentence_handle)
        handleView.clickListener = this
        // The name widths are capped at the screen width minus fixed dp margins. For example, on a
        // 1080px screen at density 3, 132dp is 396px, leaving at most 684px.
        sourceName.maxWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(132f)
        contributorName.maxWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(92f)
        referenceView.setClickListener(this)
        //点击内容区域
        container.onClick {
            // Reads sentenceBean when the tap happens rather than when init runs, so the click
            // follows each rebinding without being registered again.
            clickListener?.onSentenceClicked(sentenceBean)
        }
        //点击更多按钮
        moreIcon.onClick {
            clickListener?.onMoreClick(sentenceBean)
        }
        //点击Contributor头像
        contributorAvatar.onClick {
            clickListener?.onUserClicked(sentenceBean?.user)
        }
        //点击Contributor名称
        contributorName.onClick {
            clickListener?.onUserClicked(sentenceBean?.user)
        }
    }

    /**
     * Replaces the cover and name listeners on every bind, so a reused cell moves its source taps
     * between the author and the reference callbacks.
     */
    private fun bindSourceClicks(isAuthor: Boolean) {
        if (isAuthor) {
            sourceCover.setOnClickListener {
                clickListener?.onAuthorClicked(sentenceBean?.author)
            }
            sourceName.setOnClickListener {
                clickListener?.onAuthorClicked(sentenceBean?.author)
            }
        } else {
            sourceCover.setOnClickListener {
                clickListener?.onReferenceClicked(sentenceBean?.reference)
            }
            sourceName.setOnClickListener {
                clickListener?.onReferenceClicked(sentenceBean?.reference)
            }
        }
    }

    private fun bindContributor(nickname: String?, avatar: String?) {
        // A null nickname becomes an empty string so an earlier contributor's name does not stay
        // on screen.
        contributorName.text = nickname ?: ""
        // When offline, the avatar shows the default avatar instead of a loaded image.
        if (!NetworkUtils2.isConnected(context)) {
            // Clearing cancels any pending Glide load for this view, so a request finishing late
            // cannot overwrite the default avatar set next.
            Glide.with(context).clear(contributorAvatar)
            contributorAvatar.setImageResource(R.drawable.ic_default_avatar)
            return
        }
        val options = RequestOptions().transform(CenterCrop(), RoundedCorners(contributorCornerRadius))
        // This local default avatar is passed as the thumbnail, so it shows with the same
        // transforms while the remote image loads.
        val request: RequestBuilder<Drawable> = Glide.with(context).load(R.drawable.ic_default_avatar).apply(options)
        if (!avatar.isNullOrEmpty()) {
            val thumb = ImageSaveUtils.getThumbnailUrl(avatar, 5)
            Glide.with(context).load(thumb)
                .placeholder(R.drawable.img_head_placeholder).error(R.drawable.ic_default_avatar).apply(options).thumbnail(request).into(contributorAvatar)
        } else {
            Glide.with(context).load(R.drawable.ic_default_avatar).apply(options).into(contributorAvatar)
        }
    }

    /**
     * A null bean or a null or zero count shows an empty string. Counts up to 9999 print as plain
     * integers, so 9999 gives "9999", while 10000 goes to NumberFormatter.
     */
    private fun bindHandleState() {
        handleView.setIsFavourite(sentenceBean?.isFavourite == true)
        handleView.setIsCollected(sentenceBean?.isCollected == true)
        if ((sentenceBean?.favouriteCount ?: 0) == 0) {
            handleView.setFavouriteCountString("")
        } else {
            // This branch runs only when the bean and favouriteCount are both non-null and
            // nonzero, which the elvis check above guarantees.
            if (sentenceBean!!.favouriteCount!! > 9999) {
                handleView.setFavouriteCountString(NumberFormatter.formatCount(sentenceBean!!.favouriteCount!!))
            } else {
                handleView.setFavouriteCountString(String.format("%d", sentenceBean!!.favouriteCount))
            }
        }
        // The comment count is shown as the bean's own string, with null becoming an empty string.
        handleView.setCommentCountString(sentenceBean?.commentCountString ?: "")
    }

    /**
     * The placeholder argument is used offline, on load error and for an empty cover. The loading
     * placeholder and the thumbnail are always img_head_placeholder.
     */
    private fun bindSource(name: String?, cover: String?, verified: Boolean?, cornerRadius: Int, placeholder: Int) {
        sourceName.text = name ?: ""
        sourceVerified.visibility = if (verified == true) View.VISIBLE else View.GONE
        // When offline, the cover shows the placeholder for this source kind instead of a loaded
        // image.
        if (!NetworkUtils2.isConnected(context)) {
            Glide.with(context).clear(sourceCover)
            sourceCover.setImageResource(placeholder)
            return
        }
        val options = RequestOptions().transform(CenterCrop(), RoundedCorners(cornerRadius))
        val request: RequestBuilder<Drawable> = Glide.with(context).load(R.drawable.img_head_placeholder).apply(options)
        if (!cover.isNullOrEmpty()) {
            val thumb = ImageSaveUtils.getThumbnailUrl(cover, 4)
            Glide.with(context).load(thumb)
                .placeholder(R.drawable.img_head_placeholder).error(placeholder).apply(options).thumbnail(request).into(sourceCover)
        } else {
            Glide.with(context).load(placeholder).apply(options).into(sourceCover)
        }
        if (verified == true) {
            sourceVerified.visibility = View.VISIBLE
        } else {
            sourceVerified.visibility = View.GONE
        }
    }

    /**
     * Passes a reference tapped in the strip straight to the host.
     */
    override fun onReferenceClick(bean: ReferenceBean?) {
        clickListener?.onReferenceClicked(bean)
    }

    /**
     * Passes a tapped tag straight to the host.
     */
    override fun onTagClick(bean: TagBean?) {
        clickListener?.onTagClick(bean)
    }

    /**
     * Position 0 with a valid session flips the favourite state on the bean and redraws the bar
     * before the host hears about it. A null isFavourite counts as false, so true is passed. The
     * host is notified of every action, whatever the session.
     */
    override fun onActionClick(position: Int) {
        if (UserSessionUtil.isSessionValid() && position == 0) {
            sentenceBean?.favouriteStateChanged(!(sentenceBean?.isFavourite ?: false))
            bindHandleState()
        }
        clickListener?.onHandle(sentenceBean, position)
    }

    //是否是作者的显示方式
    fun setIsAuthorCell(isAuthor: Boolean) {
        // Only stored here. It takes effect on the next sentenceBean assignment.
        authorCell = isAuthor
    }

    companion object
}
