/*
 * Holds one feed activity parsed by Gson from its exposed JSON fields, then prepares it for
 * display through handleData. For an ordinary entry, handleData turns the action string and the
 * attached object into an activityType code with its label strings. It then lets each nested bean
 * run its own handleData and formats createdAt into timeString. An entry flagged is_ad skips all
 * of that: handleData reads the ad source from ConfigUtil into dspType, and getAD fills dspADBean
 * from the GDT or CSJ manager. The derived fields are plain properties, so they keep their
 * defaults until handleData runs.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.blankj.utilcode.util.StringUtils
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.DateUtil
import tech.quamerel.judourili.util.NumberFormatter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager

@Keep
class ActivityBean {
    /**
     * These are the codes stored in activityType. ACTIVITY_INVALID is the default, and it stays
     * when the action is not recognised or the object that action needs is absent.
     */
    companion object {
        const val ACTIVITY_INVALID = 0

        const val ACTIVITY_FOLLOW_USER = 1
        const val ACTIVITY_FOLLOW_AUTHOR = 2
        const val ACTIVITY_FOLLOW_REFERENCE = 3
        const val ACTIVITY_CREATE_SENTENCE_BY_USER = 4
        const val ACTIVITY_CREATE_STATUS_BY_USER = 5
        const val ACTIVITY_CREATE_DIARY_BY_USER = 6
        const val ACTIVITY_CREATE_SENTENCE_BY_AUTHOR = 7
        const val ACTIVITY_CREATE_SENTENCE_BY_REFERENCE = 8
        const val ACTIVITY_LIKE_SENTENCE = 9
        const val ACTIVITY_LIKE_POEM = 10
        const val ACTIVITY_LIKE_STATUS = 11
        const val ACTIVITY_LIKE_BUZZWORD = 12
        const val ACTIVITY_LIKE_POST = 13
    }

    @Expose
    @SerializedName("id")
    var id: Long? = null

    @Expose
    @SerializedName("action")
    var action: String? = null

    @Expose
    @SerializedName("actor")
    var actor: UserBean? = null

    @Expose
    @SerializedName("user")
    var user: UserBean? = null

    @Expose
    @SerializedName("author")
    var author: AuthorBean? = null

    @Expose
    @SerializedName("reference")
    var reference: ReferenceBean? = null

    @Expose
    @SerializedName("sentence")
    var sentence: SentenceBean? = null

    @Expose
    @SerializedName("status")
    var status: StatusBean? = null

    @Expose
    @SerializedName("diary")
    var diary: DiaryBean? = null

    @Expose
    @SerializedName("poem")
    var poem: PoemBean? = null

    @Expose
    @SerializedName("post")
    var post: PostBean? = null

    @Expose
    @SerializedName("buzzword")
    var buzzword: BuzzwordBean? = null

    @Expose
    @SerializedName("meta")
    var meta: MetaBean? = null

    @Expose
    @SerializedName("created_at")
    var createdAt: Long? = null

    /**
     * handleData treats null the same as false, so only an explicit true sends the entry down the
     * ad path.
     */
    @Expose
    @SerializedName("is_ad")
    var isAD: Boolean? = null

    var timeString: String = ""

    var activityType: Int = ACTIVITY_INVALID

    var actionTypeString: String = ""

    var actionObjectString: String = ""

    /**
     * Only the follow actions set this field. It is the formatted follower count and the follow
     * label, joined by one space.
     */
    var followCountString: String = ""

    /**
     * Sets activityType and the label strings only when the bean the action refers to is non-null;
     * otherwise every derived field keeps its current value. For example, "like_poem" with poem
     * present gives ACTIVITY_LIKE_POEM with the like and poem labels. "like_poem" with poem null
     * stays ACTIVITY_INVALID.
     */
    private fun resolveActivityType() {
        when(this.action) {
            "follow_user" -> {
                if (user != null) {
                    activityType = ACTIVITY_FOLLOW_USER
                    actionTypeString = StringUtils.getString(R.string.activity_action_type_follow)
                    actionObjectString = StringUtils.getString(R.string.activity_action_object_user)
                    // The !! holds because user was null-checked just above and nothing in between
                    // reassigns it. The result reads as the NumberFormatter count, a space, and
                    // the follow label.
                    followCountString = String.format("%s %s", NumberFormatter.formatCount(user!!.followersCount), StringUtils.getString(R.string.follow))
                }
            }
            "follow_reference" -> {
                if (reference != null) {
                    activityType = ACTIVITY_FOLLOW_REFERENCE
                    actionTypeString = StringUtils.getString(R.string.activity_action_type_follow)
                    actionObjectString = StringUtils.getString(R.string.activity_action_object_reference)
                    followCountString = String.format("%s %s", NumberFormatter.formatCount(reference!!.followersCount), StringUtils.getString(R.string.follow))
                }
            }
            "create_sentence" -> {
                if (sentence != null) {
                    // The origin of the sentence comes from meta.from. A null meta, or a value
                    // other than the three below, leaves activityType unchanged even though
                    // sentence exists.
                    when (meta?.from) {
                        "user" -> {
                            activityType = ACTIVITY_CREATE_SENTENCE_BY_USER
                            actionTypeString = StringUtils.getString(R.string.activity_action_type_create)
                            actionObjectString = StringUtils.getString(R.string.activity_action_object_sentence)
                        }
                        "author" -> {
                            // For the author and reference origins only the type code is set.
                            // actionTypeString and actionObjectString keep what they held, which
                            // is empty by default.
                            activityType = ACTIVITY_CREATE_SENTENCE_BY_AUTHOR
                        }
                        "reference" -> {
                            activityType = ACTIVITY_CREATE_SENTENCE_BY_REFERENCE
                        }
                    }
                }
            }
            "create_status" -> {
                if (status != null) {
                    activityType = ACTIVITY_CREATE_STATUS_BY_USER
                    actionTypeString = StringUtils.getString(R.string.activity_action_type_create)
                    actionObjectString = StringUtils.getString(R.string.activity_action_object_status)
                }
            }
            "create_diary" -> {
                if (diary != null) {
                    activityType = ACTIVITY_CREATE_DIARY_BY_USER
                    actionTypeString = StringUtils.getString(R.string.activity_action_type_create)
                    actionObjectString = StringUtils.getString(R.string.activity_action_object_diary)
                }
            }
            "like_sentence" -> {
                if (sentence != null) {
                    activityType = ACTIVITY_LIKE_SENTENCE
                    actionTypeString = StringUtils.getString(R.string.activity_action_type_like)
                    actionObjectString = StringUtils.getString(R.string.activity_action_object_sentence)
                }
            }
            "like_poem" -> {
                if (poem != null) {
                    activityType = ACTIVITY_LIKE_POEM
                    actionTypeString = StringUtils.getString(R.string.activity_action_type_like)
                    actionObjectString = StringUtils.getString(R.string.activity_action_object_poem)
                }
            }
            "like_status" -> {
                if (status != null) {
                    activityType = ACTIVITY_LIKE_STATUS
                    actionTypeString = StringUtils.getString(R.string.activity_action_type_like)
                    actionObjectString = StringUtils.getString(R.string.activity_action_object_status)
                }
            }
            "like_buzzword" -> {
                if (buzzword != null) {
                    activityType = ACTIVITY_LIKE_BUZZWORD
                    actionTypeString = StringUtils.getString(R.string.activity_action_type_like)
                    actionObjectString = StringUtils.getString(R.string.activity_action_object_buzzword)
                }
            }
            "like_post" -> {
                if (post != null) {
                    activityType = ACTIVITY_LIKE_POST
                    actionTypeString = StringUtils.getString(R.string.activity_action_type_like)
                    actionObjectString = StringUtils.getString(R.string.activity_action_object_post)
                }
            }
            "follow_author" -> {
                if (author != null) {
                    activityType = ACTIVITY_FOLLOW_AUTHOR
                    actionTypeString = StringUtils.getString(R.string.activity_action_type_follow)
                    actionObjectString = StringUtils.getString(R.string.activity_action_object_author)
                    followCountString = String.format("%s %s", NumberFormatter.formatCount(author!!.followersCount), StringUtils.getString(R.string.follow))
                }
            }
        }
    }

    // 1 selects CSJ ads, any other value GDT ads
    var dspType = 0
    /**
     * Holds the fetched ad and is also handed back to the manager, cast to that manager's bean
     * type. A bean of the other type is therefore passed as null.
     */
    var dspADBean: DSPBean? = null

    /**
     * Does nothing when UserSessionUtil.isBindPhone() is true, so dspADBean keeps its value.
     * Otherwise dspADBean is replaced by whatever the chosen manager returns when called with 0
     * and the current bean.
     */
    fun getAD() {
        if (UserSessionUtil.isBindPhone()) return
        dspADBean = if (dspType != 1) {
            GDTManager.getInstance().fetchBean(0, dspADBean as? GDTBean)
        } else {
            CSJManager.getInstance().fetchAd(0, dspADBean as? CSJBean)
        }
    }

    /**
     * Prepares the bean in place and returns the same instance, so the call can be chained right
     * after parsing.
     */
    fun handleData(): ActivityBean {
        if (isAD != true) {
            // The type is resolved before the nested beans run their own handleData.
            // resolveActivityType therefore reads followersCount as it was parsed.
            resolveActivityType()
            user?.handleData()
            author?.handleData()
            reference?.handleData()
            sentence?.handleData()
            status?.handleData()
            diary?.handleData()
            poem?.handleData()
            post?.handleData()
            buzzword?.handleData()
            // createdAt may be null and is passed to DateUtil.formatTime unchanged, with false as
            // the second argument.
            timeString = DateUtil.formatTime(createdAt, false)
            actor?.handleData()
        } else {
            // A missing config or a missing dspType falls back to 0, which getAD treats as the GDT
            // source.
            dspType = ConfigUtil.instanceLazy.config?.dspType ?: 0
            getAD()
        }

        return this
    }
}
