/*
 * Holds one comment, or one in-feed ad slot, parsed by Gson from the server, along with display
 * strings built locally. Call handleData after parsing. For ad items it picks the ad provider from
 * the global config, fetches an ad into dspADBean and returns early. For other items it fills
 * timeString, the two flat reply strings, the "more replies" text, the highlighted reply-to span
 * and favouriteCountString. favouriteStateChanged later changes the like state and count, then
 * rebuilds the count string through the same refreshFavouriteCount. getStatus and setStatus keep
 * each item's expand state for an expandable text view.
 */
package tech.quamerel.judourili.model

import android.annotation.SuppressLint
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.annotation.Keep
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import com.ctetin.expandabletextviewlibrary.app.StatusType
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import expandable.AppStateTracker
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.DateUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.NumberFormatter
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager

/**
 * 评论模型
 */
@Keep
class CommentBean : AppStateTracker {//评论id
    @SerializedName("id")
    @Expose
    var id: Long? = null

    //收藏
    @SerializedName("favourite_count")
    @Expose
    var favouriteCount: Int? = null

    @SerializedName("thread_id")
    @Expose
    var threadId: String? = null

    //内容
    @SerializedName("content")
    @Expose
    var content: String? = null

    //帖子原文
    @SerializedName("quote")
    @Expose
    var quote: String? = null

    //是否被自己赞（点赞）过了
    @SerializedName("is_favourite")
    @Expose
    var isFavourite: Boolean? = null

    //创建于/发表于
    @SerializedName("created_at")
    @Expose
    var createdAt: Long? = null

    //是否是发布人自己的评论
    @SerializedName("is_self")
    @Expose
    var isSelf: Boolean? = null

    //用户
    @SerializedName("user")
    @Expose
    var user: UserBean? = null

    //前两条回复内容，不嵌套层级，只显示两条
    @SerializedName("replies")
    @Expose
    var replies: MutableList<CommentBean>? = null

    //该评论的回复数
    @SerializedName("comment_count")
    @Expose
    var commentCount: Int? = null

    //被回复的评论
    @SerializedName("reply_to_comment")
    @Expose
    var replyToComment: CommentBean? = null

    //是否是广告
    @SerializedName("is_ad")
    @Expose
    var isAD: Boolean? = null

    //跳转
    @SerializedName("scheme_url")
    @Expose
    var schemeUrl: String? = null

    /**
     * 广告是否是第一条
     */
    var firstItem = false
    /**
     * Set by handleData from the config. getAD uses CSJManager when this is 1 and GDTManager for
     * any other value.
     */
    var dspType = 0//默认是广点通0:广点通;1:穿山甲
    /**
     * Holds the fetched ad. On the next fetch it goes back to the manager only if it matches that
     * manager's bean type; otherwise null is passed.
     */
    var dspADBean: DSPBean? = null

    /**
     * These display fields keep their defaults until handleData runs. For ad items most of them
     * are never filled.
     */
    var timeString = ""//友好的时间
    var favouriteCountString = ""//友好的收藏
    /**
     * Stays null unless replyToComment is present.
     */
    var replySpanString: SpannableString? = null//回复高亮显示
    var reply1ExpandString: String? = null//第1条回复内容非嵌套
    var reply2ExpandString: String? = null//第2条回复内容非嵌套
    /**
     * Stays null unless commentCount is greater than 2.
     */
    var moreReplyString: String? = null//查看更多回复内容

    /**
     * 获取广告
     */
    fun getAD() {
        // Users with a bound phone get no ad, and dspADBean is left as it was.
        if (UserSessionUtil.isBindPhone()) return
        if (dspType == 1) {
            dspADBean = CSJManager.getInstance().fetchAd(0, dspADBean as? CSJBean)
        } else {
            dspADBean = GDTManager.getInstance().fetchBean(0, dspADBean as? GDTBean)
        }
    }

    /**
     * 点赞、取消点赞之后的状态改变
     */
    fun favouriteStateChanged(isIncrease: Boolean) {
        // A null count becomes 1 on a like and 0 on an unlike. Otherwise it moves by one, so 5
        // becomes 6 or 4.
        if (isIncrease) {
            isFavourite = true
            var count = favouriteCount
            favouriteCount = if (count == null) 1 else ++count
        } else {
            isFavourite = false
            var count = favouriteCount
            favouriteCount = if (count == null) 0 else --count
        }
        refreshFavouriteCount()
    }

    /**
     * 刷新收藏数
     */
    private fun refreshFavouriteCount() {
        // Clamps a negative count to 0. If the item is liked and the count is 0, the count is
        // raised to 1, so the user's own like is always shown.
        if (favouriteCount != null && favouriteCount!! < 0) {
            favouriteCount = 0
        }
        if (isFavourite != null && isFavourite!!) {
            if (favouriteCount == 0) favouriteCount = 1
        }
        favouriteCountString = NumberFormatter.formatCount(favouriteCount)
    }

    /////////////////////////////// *** ExpandableTextRV 的展开状态 *** ///////////////////////////////

    private var mStatus = StatusType.STATUS_EXPAND

    override fun getStatus(): StatusType {
        return mStatus
    }

    override fun setStatus(type: StatusType?) {
        // A null type falls back to expanded, which is also the starting state.
        mStatus = type ?: StatusType.STATUS_EXPAND
    }

    @SuppressLint("DefaultLocale")
    fun handleData(): CommentBean {
        // Ad items skip all text preparation, so favouriteCountString stays "" for them.
        if (isAD == true) {
            // If the config or its dspType is missing, this uses 0, which selects GDT.
            dspType = ConfigUtil.instanceLazy.config?.dspType ?: 0
            getAD()
            return this
        }
        timeString = DateUtil.formatTime(createdAt)
        if (isSelf == true) {
            // This only copies a true self flag onto the user and never clears it.
            user?.isSelf = isSelf!!
        }
        val replyFlag = replies.isNullOrEmpty()
        if (!replyFlag) {
            replies!![0].apply {
                var userNickname = user?.nickname ?: ""
                // The template below uses [ ] and ( ) as delimiters, so these characters in the
                // nickname are swapped for full-width ones. A missing nickname becomes "", a
                // missing uid becomes 0, and missing content becomes "".
                userNickname = userNickname.replace("[", "〔").replace("]", "〕")
                userNickname = userNickname.replace("(", "（").replace(")", "）")
                val userId = user?.uid ?: 0L
                //reply 1
                this@CommentBean.reply1ExpandString = String.format(
                    "[%s：](%d)%s", userNickname
                    , userId, content ?: ""
                )
            }
            // Only the first two replies are turned into strings, and any extra replies are
            // ignored.
            if (replies!!.size > 1) {
                replies!![1].apply {
                    var userNickname = user?.nickname ?: ""
                    userNickname = userNickname.replace("[", "〔").replace("]", "〕")
                    userNickname = userNickname.replace("(", "（").replace(")", "）")
                    val userId = user?.uid ?: 0L
                    //reply 2
                    this@CommentBean.reply2ExpandString = String.format(
                        "[%s：](%d)%s", userNickname
                        , userId, content ?: ""
                    )
                }
            }
            // For example, commentCount 5 replaces NUM in the resource string with "5". A count
            // that is null or 2 or less leaves moreReplyString unset.
            commentCount?.let {
                if (it > 2) {
                    moreReplyString = StringUtils.getString(R.string.comment_more_reply).replace(
                        "NUM", it.toString()
                    )
                }
            }
        }
        // The text is the reply prefix, then the target's nickname, then "：" and this content.
        if (replyToComment != null) {
            val tmp = StringUtils.getString(R.string.comment_reply)
            val spanString = String.format(
                "%s%s：%s", tmp
                , replyToComment!!.user?.nickname ?: ""
                , content ?: ""
            )
            replySpanString = SpannableString(spanString)
            val replyColor = ColorUtils.getColor(R.color.colorHighlight)
            // Only the nickname is colored, from tmp.length to tmp.length plus the nickname
            // length. A 2-character prefix and the nickname "Ann" give the span 2..5. Text typed
            // at either edge is not colored.
            replySpanString!!.setSpan(
                ForegroundColorSpan(replyColor)
                , tmp.length
                , tmp.length + (replyToComment!!.user?.nickname
                    ?: "").length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // Runs only for non-ad items and makes favouriteCountString match the parsed count.
        refreshFavouriteCount()
        // Returns the same instance so the call can be chained after parsing.
        return this
    }

    companion object {
        /**
         * 收藏时的参数封装
         */
        fun buildCollectParams(id: String, res: Boolean, isLike: Boolean): HashMap<String, String> {
            // Builds the collect event parameters. The type is always "collect", and both flags
            // are sent as the strings "true" or "false".
            val params = HashMap<String, String>()
            params["id"] = id
            params["type"] = "collect"
            params["is_collected"] = if (isLike) "true" else "false"
            params["success"] = if (res) "true" else "false"
            return params
        }
    }
}
