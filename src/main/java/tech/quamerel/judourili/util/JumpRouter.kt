package tech.quamerel.judourili.util

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.maning.imagebrowserlibrary.model.ImageBrowserConfig
import app.repository.LocalRepository
import imagebrowser.PageSelectedListener
import app.image.ThumbnailImageLoader
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import tech.quamerel.judourili.R
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BasePopDialogBean
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.model.DiaryBean
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.ReferenceCateBean
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.StatusBean
import tech.quamerel.judourili.model.SubjectBean
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.ui.add.AuthorAddActivity
import tech.quamerel.judourili.ui.add.CollectionAddActivity
import tech.quamerel.judourili.ui.add.DiaryAddActivity
import tech.quamerel.judourili.ui.add.ReferenceAddActivity
import tech.quamerel.judourili.ui.add.ReferenceCateActivity
import tech.quamerel.judourili.ui.add.SentenceAddActivity
import tech.quamerel.judourili.ui.add.SourceSearchActivity
import tech.quamerel.judourili.ui.add.StatusAddActivity
import tech.quamerel.judourili.ui.auth.LoginActivity
import tech.quamerel.judourili.ui.auth.PhoneBindActivity
import tech.quamerel.judourili.ui.auth.ProfileActivity
import tech.quamerel.judourili.ui.auth.PwdResetActivity
import tech.quamerel.judourili.ui.auth.QuickLoginController
import tech.quamerel.judourili.ui.author.AuthorDetailActivity
import tech.quamerel.judourili.ui.author.AuthorMoreInfoActivity
import tech.quamerel.judourili.ui.buzzword.BuzzwordDetailActivity
import tech.quamerel.judourili.ui.buzzword.BuzzwordListActivity
import tech.quamerel.judourili.ui.collection.CollectionChooseToastFragment
import tech.quamerel.judourili.ui.collection.CollectionDetailActivity
import tech.quamerel.judourili.ui.collection.CollectionListActivity
import tech.quamerel.judourili.ui.comment.CommentDetailActivity
import tech.quamerel.judourili.ui.comment.MyCommentsActivity
import tech.quamerel.judourili.ui.contributor.ContributorsActivity
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.BasePopDialog
import tech.quamerel.judourili.ui.diary.DiaryDetailActivity
import tech.quamerel.judourili.ui.errata.ErrataRecordsActivity
import tech.quamerel.judourili.ui.history.HistoryActivity
import tech.quamerel.judourili.ui.main.MainActivity
import tech.quamerel.judourili.ui.member.MemberActivity
import tech.quamerel.judourili.ui.message.MessageActivity
import tech.quamerel.judourili.ui.message.MessageCateActivity
import tech.quamerel.judourili.ui.mine.MyFavouritesActivity
import tech.quamerel.judourili.ui.mine.MyFavouritesSearchActivity
import tech.quamerel.judourili.ui.mine.MyFollowsActivity
import tech.quamerel.judourili.ui.mine.MyWorksActivity
import tech.quamerel.judourili.ui.poem.PoemDetailActivity
import tech.quamerel.judourili.ui.poem.PoemListActivity
import tech.quamerel.judourili.ui.post.PostDetailActivity
import tech.quamerel.judourili.ui.post.PostListActivity
import tech.quamerel.judourili.ui.privacy.PrivacyActivity
import tech.quamerel.judourili.ui.push.PushManageActivity
import tech.quamerel.judourili.ui.recommend.RecommendActivity
import tech.quamerel.judourili.ui.reference.ReferenceDetailActivity
import tech.quamerel.judourili.ui.screenshot.ScreenshotActivity
import tech.quamerel.judourili.ui.search.SearchGlobalActivity
import tech.quamerel.judourili.ui.sentence.SentenceDetailActivity
import tech.quamerel.judourili.ui.sentence.SentenceListActivity
import tech.quamerel.judourili.ui.setting.CacheManageActivity
import tech.quamerel.judourili.ui.setting.RedeemCodeActivity
import tech.quamerel.judourili.ui.share.FontStoreActivity
import tech.quamerel.judourili.ui.share.ShareActivity
import tech.quamerel.judourili.ui.status.StatusDetailActivity
import tech.quamerel.judourili.ui.subject.SubjectDetailActivity
import tech.quamerel.judourili.ui.subject.SubjectListActivity
import tech.quamerel.judourili.ui.tag.TagDetailActivity
import tech.quamerel.judourili.ui.tag.TagListActivity
import tech.quamerel.judourili.ui.task.CreditsActivity
import tech.quamerel.judourili.ui.task.ExchangeActivity
import tech.quamerel.judourili.ui.user.UserDetailActivity
import tech.quamerel.judourili.ui.user.UserFollowersActivity
import tech.quamerel.judourili.ui.webview.X5WebViewActivity
import tech.quamerel.judourili.ui.widget.WidgetEditActivity
import tech.quamerel.judourili.ui.widget.WidgetHomeActivity
import tech.quamerel.judourili.ui.widget.WidgetMineActivity
import tech.quamerel.judourili.ui.widget.WidgetSettingActivity

/**
 * 页面跳转路由
 */
class JumpRouter {
    /**
     * Every route lives in the companion, so callers write JumpRouter.openX(...) without an
     * instance, and the helpers call each other directly. For example, routeJudouUrl reaches
     * openPoemDetail, and showBindDialog reaches openBindPhone.
     */
    companion object {
        fun openLogin(activity: Activity?) {
            if (activity == null) return
            LoginActivity.startActivity(activity)
        }

        /**
         * 一级列表界面集合
         */
        fun openSubjectList(activity: Activity) {
            SubjectListActivity.startActivity(activity)
        }

        fun openTagList(activity: Activity) {
            TagListActivity.startActivity(activity)
        }

        fun openPoemList(activity: Activity) {
            PoemListActivity.startActivity(activity)
        }

        fun openPostList(activity: Activity) {
            PostListActivity.startActivity(activity)
        }

        fun openSentenceList(activity: Activity) {
            SentenceListActivity.startActivity(activity)
        }

        /**
         * slideUrl is forwarded unchanged and may be null.
         */
        fun openMain(activity: Activity, slideUrl: String?) {
            MainActivity.startActivity(activity, slideUrl)
        }

        fun openDiaryAdd(activity: Activity) {
            DiaryAddActivity.startActivity(activity)
        }

        /**
         * Both date and the bean may be null; they are handed to the detail screen as given.
         */
        fun openDiaryDetail(activity: Activity, date: String?, diaryBean: DiaryBean?) {
            DiaryDetailActivity.startActivity(activity, date, diaryBean)
        }

        /**
         * This opens the same add screen as openDiaryAdd, but passes an existing DiaryBean along
         * with it.
         */
        fun openDiaryAddWithDiary(activity: Activity, diaryBean: DiaryBean) {
            DiaryAddActivity.startActivity(activity, diaryBean)
        }

        /**
         * Detail openers take an id string plus an optional bean that defaults to null.
         * routeJudouUrl and its helpers only ever supply the id.
         */
        fun openSubjectDetail(activity: Activity, id: String?, item: SubjectBean? = null) {
            SubjectDetailActivity.startActivity(activity, id, item)
        }

        fun openPoemDetail(activity: Activity, id: String?, item: PoemBean? = null) {
            PoemDetailActivity.startActivity(activity, id, item)
        }

        fun openPostDetail(activity: Activity, id: String?, item: PostBean? = null) {
            PostDetailActivity.startActivity(activity, id, item)
        }

        /**
         * from defaults to null. Within this router, only routeDetailUrl's "sentence" case fills
         * it, from the link's "from" parameter, or "" when that parameter is absent.
         */
        fun openSentenceDetail(
            activity: Activity,
            id: String?,
            item: SentenceBean? = null,
            from: String? = null
        ) {
            SentenceDetailActivity.startActivity(activity, id, item, from)
        }

        fun openStatusDetail(activity: Activity, id: String?, item: StatusBean? = null) {
            StatusDetailActivity.startActivity(activity, id, item)
        }

        /**
         * A null activity returns silently. The redirect check matches either the id string or the
         * bean's numeric id, so a caller that supplies only one of them is still sent to the
         * screenshot page.
         */
        fun openReferenceDetail(activity: Activity?, id: String, item: ReferenceBean? = null) {
            if (activity == null) return
            // This reference is shown on the screenshot page instead of its detail page
            if (id == 32192L.toString() || item?.id == 32192L) {
                openScreenshot(activity)
            } else {
                ReferenceDetailActivity.startActivity(activity, id, item)
            }
        }

        /**
         * This follows the same pattern as openReferenceDetail with the tag's own id: a null
         * activity is ignored, and both the string id and the bean id are compared.
         */
        fun openTagDetail(activity: Activity?, id: String, item: TagBean? = null) {
            if (activity == null) return
            // This tag is shown on the screenshot page instead of its detail page
            if (id == 831L.toString() || item?.id == 831L) {
                openScreenshot(activity)
            } else {
                TagDetailActivity.startActivity(activity, id, item)
            }
        }

        /**
         * A null activity is ignored. There is no special-case redirect here, unlike the tag and
         * reference openers.
         */
        fun openAuthorDetail(activity: Activity?, id: String, item: AuthorBean? = null) {
            if (activity == null) return
            AuthorDetailActivity.startActivity(activity, id, item)
        }

        fun openScreenshot(activity: Activity) {
            ScreenshotActivity.startActivity(activity)
        }

        fun openCollectionList(activity: Activity) {
            CollectionListActivity.startActivity(activity)
        }

        /**
         * The caller's ActivityResultLauncher is forwarded, so any result returns to whoever
         * registered that launcher. This router never reads results itself.
         */
        fun openCollectionDetail(
            activity: Activity,
            launcher: ActivityResultLauncher<Intent>,
            collectionBean: CollectionBean,
            cate: String
        ) {
            CollectionDetailActivity.startActivity(activity, launcher, collectionBean, cate)
        }

        /**
         * Editing and creating a collection share CollectionAddActivity. Edit passes the existing
         * bean as the named argument bean, while openCreateCollection below passes only a type
         * string.
         */
        fun openCollectionEdit(
            activity: Activity,
            launcher: ActivityResultLauncher<Intent>,
            collectionBean: CollectionBean
        ) {
            CollectionAddActivity.startActivity(activity, launcher, bean = collectionBean)
        }

        fun openCreateCollection(
            activity: Activity,
            launcher: ActivityResultLauncher<Intent>,
            type: String
        ) {
            CollectionAddActivity.startActivity(activity, launcher, type)
        }

        /**
         * The launcher and the nullable from value are forwarded unchanged; openAddReference below
         * follows the same shape for references.
         */
        fun openAddAuthor(
            activity: Activity,
            launcher: ActivityResultLauncher<Intent>,
            from: String?
        ) {
            AuthorAddActivity.startActivity(activity, launcher, from)
        }

        fun openAddReference(
            activity: Activity,
            launcher: ActivityResultLauncher<Intent>,
            from: String?
        ) {
            ReferenceAddActivity.startActivity(activity, launcher, from)
        }

        /**
         * type and isAdd are passed through without checks; their meaning is decided by
         * SourceSearchActivity.
         */
        fun openSourceSearch(
            activity: Activity,
            launcher: ActivityResultLauncher<Intent>,
            type: Int,
            isAdd: Boolean
        ) {
            SourceSearchActivity.startActivity(activity, launcher, type, isAdd)
        }

        fun openPwdReset(activity: Activity) {
            PwdResetActivity.startActivity(activity)
        }

        fun toReferenceCate(
            activity: Activity,
            launcher: ActivityResultLauncher<Intent>,
            item: ReferenceCateBean?
        ) {
            ReferenceCateActivity.startActivity(activity, launcher, item)
        }

        fun openAuthorMoreInfo(activity: Activity, authorBean: AuthorBean?) {
            AuthorMoreInfoActivity.startActivity(activity, authorBean)
        }

        fun openCommentDetail(activity: Activity, id: String?, isComment: Boolean = false) {
            CommentDetailActivity.launchComment(activity, id, isComment)
        }

        fun openRecommend(activity: Activity) {
            RecommendActivity.startActivity(activity)
        }

        fun openMessageCategory(activity: Activity, messageCount: Int?) {
            MessageCateActivity.startActivity(activity, messageCount)
        }

        /**
         * A null url is replaced by an empty string before forwarding. can_share is passed as
         * given; routeJudouUrl sets it only when the link's can_share parameter equals "true".
         */
        fun openWebViewUrl(activity: Activity, url: String?, can_share: Boolean) {
            X5WebViewActivity.startActivity(activity, url ?: "", can_share)
        }

        /**
         * The sentence slot is always null here. author and reference are optional, so the add
         * screen can start with a source, with both, or with neither.
         */
        fun openSentenceAddFromSource(
            activity: Activity,
            author: AuthorBean? = null,
            reference: ReferenceBean? = null
        ) {
            SentenceAddActivity.startActivity(activity, null, author, reference)
        }

        /**
         * This is the reverse of openSentenceAddFromSource: the sentence is supplied and the
         * author and reference slots are null.
         */
        fun openSentenceAddWith(activity: Activity, sentenceBean: SentenceBean) {
            SentenceAddActivity.startActivity(activity, sentenceBean, null, null)
        }

        /**
         * This reuses AuthorMoreInfoActivity, passing the reference as the named argument
         * reference and leaving the author argument to its default.
         */
        fun openReferenceMoreInfo(activity: Activity, item: ReferenceBean?) {
            AuthorMoreInfoActivity.startActivity(activity, reference = item)
        }

        /**
         * No url is taken; the support page comes from X5WebViewActivity.openSupportPage.
         * showMarkDialog's cancel path also lands here.
         */
        fun openWebView(activity: Activity) {
            X5WebViewActivity.openSupportPage(activity)
        }

        fun openContributors(
            activity: Activity,
            collection: String?,
            tag_name: String?,
            author: UserBean?
        ) {
            ContributorsActivity.startActivity(activity, collection, tag_name, author)
        }

        fun openExchange(activity: Activity) {
            ExchangeActivity.startActivity(activity)
        }

        fun openCreditsDetail(activity: Activity) {
            CreditsActivity.startActivity(activity)
        }

        /**
         * A null activity is ignored. userId may be null and is forwarded unchanged.
         */
        fun openUserDetail(activity: Activity?, userId: String?) {
            if (activity == null) return
            UserDetailActivity.startActivity(activity, userId)
        }

        /**
         * openFollowers and openFollowing open the same screen and differ only in the first
         * Boolean, true here and false below.
         */
        fun openFollowers(activity: Activity, userId: Long, user: UserBean?) {
            UserFollowersActivity.startActivity(activity, true, userId, user)
        }

        fun openFollowing(activity: Activity, userId: Long, user: UserBean?) {
            UserFollowersActivity.startActivity(activity, false, userId, user)
        }

        fun openFavouritesSearch(activity: Activity) {
            MyFavouritesSearchActivity.startActivity(activity)
        }

        fun openFontStore(activity: Activity) {
            FontStoreActivity.startActivity(activity)
        }

        /**
         * When the remote config flag enableDypns is exactly true, binding goes through
         * QuickLoginController's auth helper. A null config or a false flag falls back to
         * PhoneBindActivity with 0.
         */
        fun openBindPhone(activity: Activity) {
            if (ConfigUtil.instanceLazy.config?.enableDypns == true) {
                QuickLoginController(true).initAuthHelper(activity)
            } else {
                PhoneBindActivity.startActivity(activity, 0)
            }
        }

        fun openRedeemCode(activity: Activity) {
            RedeemCodeActivity.startActivity(activity)
        }

        /**
         * This opens the same screen that openBindPhone falls back to, but passes 1 where that
         * path passes 0.
         */
        fun openPhoneRebind(activity: Activity) {
            PhoneBindActivity.startActivity(activity, 1)
        }

        fun openProfile(activity: Activity) {
            ProfileActivity.startActivity(activity)
        }

        fun openPushManage(activity: Activity) {
            PushManageActivity.startActivity(activity)
        }

        fun openMyWorks(activity: Activity) {
            MyWorksActivity.startActivity(activity)
        }

        /** After a sentence is published: show it in the user's works list. */
        fun onSentencePublished(activity: Activity) {
            openMyWorks(activity)
        }

        fun openMyFollows(activity: Activity) {
            MyFollowsActivity.startActivity(activity)
        }

        fun openMyFavourites(activity: Activity) {
            MyFavouritesActivity.startActivity(activity)
        }

        fun openMyComments(activity: Activity) {
            MyCommentsActivity.startActivity(activity)
        }

        /**
         * from is required to be non-null. routeJudouUrl supplies the utm_medium parameter, or ""
         * when it is absent.
         */
        fun openMember(activity: Activity, from: String) {
            MemberActivity.startActivity(activity, from)
        }

        fun openWidgetSetting(activity: Activity) {
            WidgetSettingActivity.startActivity(activity)
        }

        fun openWidgetEdit(activity: Activity, widgetBean: WidgetBean) {
            WidgetEditActivity.startActivity(activity, widgetBean)
        }

        fun openWidgetHome(
            activity: Activity,
            fix: Boolean = false,
            widgetId: Int? = null,
            widgetSize: String? = null
        ) {
            WidgetHomeActivity.startActivity(activity, fix, widgetId, widgetSize)
        }

        fun openWidgetMine(activity: Activity, themeId: Int, size: String) {
            WidgetMineActivity.startActivity(activity, themeId, size)
        }

        fun openHistory(activity: Activity) {
            HistoryActivity.startActivity(activity)
        }

        fun openMessages(activity: Activity) {
            MessageActivity.startActivity(activity)
        }

        /**
         * Opens the system notification page for this app. On API 26 and above it uses the per-app
         * notification settings action with the package extra; older versions go to the app
         * details page. Any exception from the first attempt sends the user to the app details
         * page instead.
         */
        fun openNotificationSettings(activity: Activity) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    //这种方案适用于 API26, 即8.0（含8.0）以上可以用
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    intent.putExtra("android.intent.extra.CHANNEL_ID", activity.applicationInfo.uid)
                    activity.startActivity(intent)
                } else {
                    // The app details page is addressed by a "package:" URI built from this app's
                    // package name, for example package:tech.quamerel.judourili.
                    val intent = Intent()
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.data = Uri.fromParts("package", activity.packageName, null)
                    activity.startActivity(intent)
                }
            } catch (e: java.lang.Exception) {
                // This is the same intent as the pre-O branch. It is used when either branch above
                // throws, for example when no activity handles the notification settings action.
                val intent = Intent()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", activity.packageName, null)
                activity.startActivity(intent)
            }
        }

        fun openErrataRecords(activity: Activity, s: String?, pattern: String?) {
            ErrataRecordsActivity.startActivity(activity, s, pattern)
        }

        fun startCacheManage(activity: Activity) {
            CacheManageActivity.startActivity(activity)
        }

        fun openStatusAdd(activity: Activity) {
            StatusAddActivity.startActivity(activity)
        }

        /**
         * 弹出对话框提示升级
         */
        fun showUpgradeDialog(activity: Activity) {
            // Nothing is shown if the activity is already finishing. The dialog has a single text
            // item and two buttons, and only onConfirm is overridden, so confirming opens the app
            // market through openAppRating. Routing code calls this for judou links it does not
            // recognise.
            if (!activity.isFinishing) {
                val dialogItem = BasePopDialogBean()
                dialogItem.title = StringUtils.getString(R.string.upgrade_desc)
                val dialog = BasePopDialog(
                    activity,
                    StringUtils.getString(R.string.tips),
                    listOf(dialogItem),
                    null,
                    listOf(
                        StringUtils.getString(R.string.i_know),
                        StringUtils.getString(R.string.upgrade_now)
                    ),
                    null
                )
                dialog.setListener(object : BasePopDialog.Listener() {
                    override fun onConfirm(dialog: BasePopDialog?) {
                        openAppRating(activity)
                    }
                })
                dialog.showDialog()
            }
        }

        fun routeJudouUrl(activity: Activity?, url: String?): Boolean {
            if (activity == null) return false
            if (url.isNullOrEmpty()) return false
            // The "http" prefix also matches https links. can_share must equal the string "true"
            // exactly; any other value, or a missing one, disables sharing.
            if (url.startsWith("http")) {
                val params = UrlParams.helper.parse(url)
                val canShare = params["can_share"] == "true"
                openWebViewUrl(activity, url, canShare)
                return true
            } else if (url.startsWith("judou://")) {
                val params = UrlParams.helper.parse(url)
                // With no path entry, the method returns false without showing the upgrade dialog.
                if (params.containsKey("path")) {
                    when (params["path"]) {
                        "judou://member" -> {
                            openMember(activity, params["utm_medium"] ?: "")
                            return true
                        }
                        "judou://login" -> {
                            // If a session is already valid, nothing is opened and false is
                            // returned, so the caller can tell that no screen was shown.
                            if (!UserSessionUtil.isSessionValid()) {
                                openLogin(activity)
                                return true
                            } else {
                                return false
                            }
                        }
                        "judou://list" -> {
                            // list and detail links choose their target with a separate "type"
                            // parameter, handled by routeListUrl and routeDetailUrl.
                            return routeListUrl(activity, params)
                        }
                        "judou://detail" -> {
                            return routeDetailUrl(activity, params)
                        }
                        "judou://sentence/detail" -> {
                            // Unlike the id-based detail routes, the uuid is not checked for
                            // emptiness. A missing uuid still opens the sentence detail with an
                            // empty id and returns true.
                            val uuid = params["uuid"] ?: ""
                            openSentenceDetail(activity, uuid)
                            return true
                        }
                        "judou://sentences/list" -> {
                            openSentenceList(activity)
                            return true
                        }
                        "judou://buzzwords/list" -> {
                            openBuzzwordList(activity)
                            return true
                        }
                        "judou://poem/detail" -> {
                            val id = params["id"] ?: ""
                            if (id.isNotEmpty()) {
                                openPoemDetail(activity, id)
                                return true
                            }
                            return false
                        }
                        "judou://poems/list" -> {
                            openPoemList(activity)
                            return true
                        }
                        "judou://post/detail" -> {
                            val id = params["id"] ?: ""
                            if (id.isNotEmpty()) {
                                openPostDetail(activity, id)
                                return true
                            }
                            return false
                        }
                        "judou://posts/list" -> {
                            openPostList(activity)
                            return true
                        }
                        "judou://preview" -> {
                            // The url and thumbnail parameters are base64-decoded into UTF-8
                            // strings. The full image goes into a single PictureBean, and the
                            // decoded thumbnail is the only entry of the thumbnail list.
                            val imageUrl = String(EncodeUtils.base64Decode(params["url"]), Charsets.UTF_8)
                            val smallUrl = String(EncodeUtils.base64Decode(params["thumbnail"]), Charsets.UTF_8)
                            val pictureBean = PictureBean()
                            pictureBean.url = imageUrl
                            // The activity's content view serves as the anchor view, so the
                            // viewer's overlay is inflated against that parent. Position 0 is used
                            // because the list has exactly one picture.
                            showImageViewer(
                                activity, listOf(pictureBean), listOf(smallUrl),
                                activity.window.decorView.findViewById(android.R.id.content), 0
                            )
                            return true
                        }
                        "judou://thread/list" -> {
                            // The conversation_id parameter is required here and is handed to
                            // openCommentDetailOrNull, matching routeListUrl's "thread" case.
                            val id = params["conversation_id"] ?: ""
                            if (id.isNotEmpty()) {
                                openCommentDetailOrNull(activity, id)
                                return true
                            }
                            return false
                        }
                        "judou://widget/add" -> {
                            // Both widget_id and widget_size must be present and non-empty, and
                            // the id must parse to a non-zero integer. For example, widget_id 5
                            // opens the widget home screen with id 5 and returns true, while
                            // widget_id 0 returns false.
                            val widgetId = params["widget_id"]
                            val size = params["widget_size"]

                            if (!widgetId.isNullOrEmpty() && !size.isNullOrEmpty()) {
                                val wid = widgetId.toInt()
                                if (wid != 0) {
                                    openWidgetHome(
                                        activity = activity,
                                        fix = false,
                                        widgetId = wid,
                                        widgetSize = size
                                    )
                                    return true
                                }
                            }
                            return false
                        }
                        "judou://widget/edit" -> {
                            // local_id is required. The widget is loaded from the local database
                            // off the main thread, and the edit screen opens only if a row was
                            // found.
                            val localId = params["local_id"]

                            if (localId.isNullOrEmpty()) return false

                            // A local function that captures activity. It opens the editor for the
                            // first bean and does nothing for an empty list.
                            fun showWidget(widgetBeans: List<WidgetBean>) {
                                if (widgetBeans.isNotEmpty()) {
                                    openWidgetEdit(activity, widgetBeans[0])
                                }
                            }

                            val localRepository: LocalRepository =
                                BaseApplication.instance.appDBHelper
                            // The lookup emits a list of zero or one bean, so a missing row
                            // becomes an empty list rather than a null. The work runs on the io
                            // scheduler and the result is delivered on the Android main thread,
                            // where the screen can be started.
                            Observable.create<List<WidgetBean>> {
                                val widgetBean = localRepository.getWidget(localId.toInt())
                                if (widgetBean == null) {
                                    it.onNext(emptyList())
                                } else {
                                    it.onNext(listOf(widgetBean))
                                }
                                it.onComplete()
                            }.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                                    Observer<List<WidgetBean>> {
                                    override fun onSubscribe(d: Disposable) {
                                    }

                                    override fun onError(e: Throwable) {
                                    }

                                    override fun onComplete() {
                                    }

                                    // Only onNext acts; the other callbacks are empty, so no
                                    // disposal handle is kept and errors produce no visible
                                    // result.
                                    override fun onNext(t: List<WidgetBean>) {
                                        showWidget(t)
                                    }
                                })

                            // true is returned as soon as the lookup is scheduled, before it is
                            // known whether the widget exists.
                            return true
                        }
                        "judou://widget/home" -> {
                            // fix is read with Kotlin's toBoolean, so "true" in any letter case
                            // gives true. Any other value, or a missing one, gives false.
                            val fix = params["fix"]

                            val isFix = if (!fix.isNullOrEmpty()) {
                                fix.toBoolean()
                            } else {
                                false
                            }

                            openWidgetHome(activity, isFix)
                            return true
                        }
                        "judou://widget/setting" -> {
                            openWidgetSetting(activity)
                            return true
                        }
                        "judou://subjects/list" -> {
                            openSubjectList(activity)
                            return true
                        }
                        "judou://subject/detail" -> {
                            val id = params["id"] ?: ""
                            if (id.isNotEmpty()) {
                                openSubjectDetail(activity, id)
                                return true
                            }
                            return false
                        }
                        "judou://tag/detail" -> {
                            val id = params["id"] ?: ""
                            if (id.isNotEmpty()) {
                                openTagDetail(activity, id)
                                return true
                            }
                            return false
                        }
                        "judou://reference/detail" -> {
                            val id = params["id"] ?: ""
                            if (id.isNotEmpty()) {
                                openReferenceDetail(activity, id)
                                return true
                            }
                            return false
                        }
                        "judou://buzzword/detail" -> {
                            val id = params["id"] ?: ""
                            if (id.isNotEmpty()) {
                                openBuzzwordDetail(activity, id)
                                return true
                            }
                            return false
                        }
                        "judou://author/detail" -> {
                            val id = params["id"] ?: ""
                            if (id.isNotEmpty()) {
                                openAuthorDetail(activity, id)
                                return true
                            }
                            return false
                        }
                        "judou://user/detail" -> {
                            val id = params["id"] ?: ""
                            if (id.isNotEmpty()) {
                                openUserDetail(activity, id)
                                return true
                            }
                            return false
                        }
                        "judou://status/detail" -> {
                            val id = params["id"] ?: ""
                            if (id.isNotEmpty()) {
                                openStatusDetail(activity, id)
                                return true
                            }
                            return false
                        }
                        "judou://comment/detail" -> {
                            val id = params["id"] ?: ""
                            if (id.isNotEmpty()) {
                                openCommentDetail(activity, id)
                                return true
                            }
                            return false
                        }
                        else -> {
                            // After showing the upgrade dialog, execution leaves the when block
                            // and reaches the final return false.
                            showUpgradeDialog(activity)
                        }
                    }
                }
            }
            return false
        }

        /**
         * Delegates to AppMarketUtil; both the upgrade dialog and the rating dialog confirm
         * through here.
         */
        fun openAppRating(activity: Activity) {
            AppMarketUtil.Companion.openMarketForApp(activity)
        }

        /**
         * The review-shown state is set to true before the dialog appears and reset to false on
         * dismiss. Because entry requires that state to be false, a second call while the dialog
         * is open shows nothing.
         */
        private fun showMarkDialog(activity: Activity) {
            val reviewPromptState = ReviewPromptState.Companion
            if (!reviewPromptState.isReviewShownState() && !activity.isFinishing) {
                reviewPromptState.setReviewState(true)
                val item = BasePopDialogBean()
                item.alignmentCenter = true
                item.title = StringUtils.getString(R.string.mark_desc)
                val listener: BasePopDialog.Listener = object : BasePopDialog.Listener() {
                    override fun onConfirm(dialog: BasePopDialog?) {
                        // Confirming records in SPUtil that the current version was rated, then
                        // opens the app market.
                        SPUtil.getInstance().setCurrentVersionMarked(true)
                        openAppRating(activity)
                    }

                    // Cancelling sends the user to the support web page rather than simply
                    // closing.
                    override fun onCancel(dialog: BasePopDialog?) {
                        openWebView(activity)
                    }

                    // If the dialog's ignore checkbox was ticked when it closed, SPUtil records
                    // that this prompt should be ignored.
                    override fun onDismiss(dialog: BasePopDialog?) {
                        ReviewPromptState.Companion.setReviewState(false)
                        if (dialog != null && dialog.isChecked) {
                            SPUtil.getInstance().setMarkPopViewIgnored(true)
                        }
                    }
                }
                val dialog = BasePopDialog(
                    activity,
                    StringUtils.getString(R.string.mark_title),
                    listOf(item),
                    R.drawable.img_mark_animation,
                    listOf(
                        StringUtils.getString(R.string.mark_feedback),
                        StringUtils.getString(R.string.mark_comment)
                    ),
                    StringUtils.getString(R.string.mark_pop_ignore)
                )
                dialog.setListener(listener)
                dialog.showDialog()
            }
        }

        /**
         * Nothing happens when the context or picture is null. An empty or null raw address shows
         * a short toast instead of saving.
         */
        private fun saveRawImage(context: Context?, pictureBean: PictureBean?) {
            if (context != null && pictureBean != null) {
                if (!pictureBean.raw.isNullOrEmpty()) {
                    ImageSaveUtils.saveImage(
                        context,
                        pictureBean.raw!!
                    )
                } else {
                    ToastUtils.showShort(R.string.no_raw_image)
                }
            }
        }

        /**
         * This is the same shape as saveRawImage, but it saves the bean's url and uses its own
         * toast text when that address is empty.
         */
        private fun saveLargeImage(context: Context?, pictureBean: PictureBean?) {
            if (context != null && pictureBean != null) {
                if (!pictureBean.url.isNullOrEmpty()) {
                    ImageSaveUtils.saveImage(
                        context,
                        pictureBean.url!!
                    )
                } else {
                    ToastUtils.showShort(R.string.no_large_image)
                }
            }
        }

        /**
         * When remote config forbids sharing, a toast shows the configured tip and no share screen
         * opens. The forced unwraps require forbiddenShareTips to be set whenever forbiddenShare
         * is true. shareSentence and shareStatus below repeat this check.
         */
        fun sharePoem(activity: Activity, poemBean: PoemBean) {
            if (ConfigUtil.instanceLazy.config?.forbiddenShare == true) {
                ToastUtils.showShort(ConfigUtil.instanceLazy.config!!.forbiddenShareTips!!)
                return
            }

            ShareActivity.startFromPoem(activity, poemBean)
        }

        fun shareSentence(activity: Activity, sentenceBean: SentenceBean) {
            if (ConfigUtil.instanceLazy.config?.forbiddenShare == true) {
                ToastUtils.showShort(ConfigUtil.instanceLazy.config!!.forbiddenShareTips!!)
                return
            }

            ShareActivity.startFromSentence(activity, sentenceBean)
        }

        fun shareStatus(activity: Activity, statusBean: StatusBean) {
            if (ConfigUtil.instanceLazy.config?.forbiddenShare == true) {
                ToastUtils.showShort(ConfigUtil.instanceLazy.config!!.forbiddenShareTips!!)
                return
            }

            ShareActivity.startFromStatus(activity, statusBean)
        }

        fun showImageViewer(
            context: Context?,
            pictureBeans: List<PictureBean>?,
            thumbnails: List<String>,
            imageView: View?, currentPos: Int
        ) {
            // A null context, a null or empty picture list, or a null anchor view makes this a
            // no-op.
            if (context == null
                || pictureBeans == null
                || pictureBeans.isEmpty()
                || imageView == null
            ) {
                return
            }

            // Each picture's url, or "" when it is null, goes through
            // ImageSaveUtils.getThumbnailUrl with 0. That result list is what the browser displays
            // and counts.
            val urlList = ArrayList<String>()
            for (pictureBean in pictureBeans) {
                urlList.add(
                    ImageSaveUtils.getThumbnailUrl(
                        pictureBean.url ?: "", 0
                    )
                )
            }

            // The overlay is inflated with the anchor view's parent only to supply layout
            // parameters and is not attached to it. The anchor view must therefore have a
            // ViewGroup parent.
            val container: View = LayoutInflater.from(context)
                .inflate(
                    R.layout.layout_image_viewer_custom,
                    imageView.parent as ViewGroup, false
                )

            val saveRawImageText: TextView =
                container.findViewById(R.id.tv_image_viewer_save_raw)
            val copyrightLayout: ConstraintLayout =
                container.findViewById(R.id.cl_image_viewer_copyright)
            val copyrightText: TextView =
                container.findViewById(R.id.tv_image_viewer_copyright)
            val lineView: View = container.findViewById(R.id.view_image_viewer_line)
            val saveNormalImageText: TextView =
                container.findViewById(R.id.tv_image_viewer_save_normal)
            val numberIndicatorText: TextView =
                container.findViewById(R.id.tv_image_viewer_number_indicator)

            // The counter is 1-based. For example, three pictures opened at currentPos 1 show
            // "2/3", and a single picture hides the counter entirely.
            if (urlList.size > 1) {
                numberIndicatorText.text =
                    java.lang.String.format("%d/%d", currentPos + 1, urlList.size)
                numberIndicatorText.visibility = View.VISIBLE
            } else {
                numberIndicatorText.visibility = View.GONE
            }

            // Picture of the page currently shown; updated when the page changes
            var currentPictureBean: PictureBean = pictureBeans[currentPos]

            // When a raw image exists, both save buttons and the divider show, and the second
            // button is labelled as a normal save. Without one, only the large-image save remains.
            // onPageSelected repeats this same logic for each new page.
            if (!currentPictureBean.raw.isNullOrEmpty()) {
                saveRawImageText.visibility = View.VISIBLE
                lineView.visibility = View.VISIBLE
                saveNormalImageText.setText(R.string.image_save_normal)
            } else {
                saveRawImageText.visibility = View.GONE
                lineView.visibility = View.GONE
                saveNormalImageText.setText(R.string.image_save_large)
            }
            if (!currentPictureBean.copyright.isNullOrEmpty()) {
                copyrightLayout.visibility = View.VISIBLE
                copyrightText.text = currentPictureBean.copyright
            } else {
                copyrightLayout.visibility = View.GONE
            }

            // The click lambdas read the var currentPictureBean when they run, not when they are
            // created. After a swipe, they therefore save the picture on the page now shown.
            saveRawImageText.setOnClickListener { v: View? ->
                saveRawImage(
                    context,
                    currentPictureBean
                )
            }
            saveNormalImageText.setOnClickListener { v: View? ->
                saveLargeImage(
                    context,
                    currentPictureBean
                )
            }

            // The browser is portrait only, fades in and out, has the pull-down gesture disabled,
            // and uses the inflated container as its shade view. show(imageView) anchors the
            // opening transition on the given view.
            com.maning.imagebrowserlibrary.MNImageBrowser
                .with(context)
                .setCurrentPosition(currentPos)
                .setImageEngine(ThumbnailImageLoader(thumbnails, urlList))
                .setImageList(urlList)
                .setTransformType(ImageBrowserConfig.TransformType.Transform_Default)
                .setCustomShadeView(container)
                .setCustomProgressViewLayoutID(R.layout.layout_image_viewer_progress_view)
                .setScreenOrientationType(ImageBrowserConfig.ScreenOrientationType.ScreenOrientation_Portrait)
                .setOnPageChangeListener(object : PageSelectedListener {
                    // position indexes both urlList and pictureBeans, which have the same length
                    // because urlList was built one-to-one from pictureBeans.
                    override fun onPageSelected(position: Int) {
                        numberIndicatorText.text =
                            java.lang.String.format("%d/%d", position + 1, urlList.size)
                        currentPictureBean = pictureBeans[position]
                        if (!currentPictureBean.raw.isNullOrEmpty()) {
                            saveRawImageText.visibility = View.VISIBLE
                            lineView.visibility = View.VISIBLE
                            saveNormalImageText.setText(R.string.image_save_normal)
                        } else {
                            saveRawImageText.visibility = View.GONE
                            lineView.visibility = View.GONE
                            saveNormalImageText.setText(R.string.image_save_large)
                        }
                        if (!currentPictureBean.copyright.isNullOrEmpty()) {
                            copyrightLayout.visibility = View.VISIBLE
                            copyrightText.text = currentPictureBean.copyright
                        } else {
                            copyrightLayout.visibility = View.GONE
                        }
                    }

                }).setFullScreenMode(true).setOpenPullDownGestureEffect(false)
                .setActivityOpenAnime(R.anim.anim_fade_in).setActivityExitAnime(R.anim.anim_fade_out).show(imageView)
        }

        /**
         * Before any dialog, a name string is always copied to the clipboard under the label
         * "wechat". isFirst only chooses which tip text the dialog shows.
         */
        fun followWechat(activity: Activity, isFirst: Boolean) {
            AppUtils.copyToClipboard(
                activity, "wechat",
                StringUtils.getString(R.string.wechat_name)
            )

            val tips: String = if (isFirst) {
                StringUtils.getString(R.string.wechat_follow_tips_1)
            } else {
                StringUtils.getString(R.string.wechat_follow_tips)
            }

            // Only the dialog is skipped when the activity is finishing; the clipboard copy above
            // has already happened.
            if (!activity.isFinishing) {
                AlertViewDialog(
                    activity, StringUtils.getString(R.string.wechat_follow), tips,
                    StringUtils.getString(R.string.cancel),
                    StringUtils.getString(R.string.confirm)
                )
                    .setListener(object : AlertViewDialog.AlertViewListener {
                        // A false result from openWechat means starting the app failed, and the
                        // user gets a not-installed toast.
                        override fun onConfirm() {
                            val result = openWechat(activity)
                            if (!result) {
                                ToastUtils.showShort(StringUtils.getString(R.string.wechat_not_install))
                            }
                        }
                    }).show()
            }
        }

        /**
         * The launcher activity is targeted by an explicit ComponentName with NEW_TASK. Any
         * exception from startActivity, such as the component not being found, makes this return
         * false instead of crashing.
         */
        fun openWechat(activity: Activity): Boolean {
            val intent = Intent(Intent.ACTION_MAIN)
            val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.component = cmp
            return try {
                activity.startActivity(intent)
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * openWeibo is private, so this wrapper is the only public way in; a failure becomes a
         * not-installed toast.
         */
        fun openWeiboOrToast(activity: Activity) {
            val result = openWeibo(activity)
            if (!result) {
                ToastUtils.showShort(StringUtils.getString(R.string.weibo_not_install))
            }
        }

        /**
         * A VIEW intent with the default and browsable categories opens a custom-scheme URI. It
         * returns false when startActivity throws, typically because no installed app handles that
         * scheme.
         */
        private fun openWeibo(activity: Activity): Boolean {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            val sinaUrl = "sinaweibo://userinfo?uid=" + "1000000000"
            intent.data = Uri.parse(sinaUrl)
            return try {
                activity.startActivity(intent)
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * The intent carries only a data URI, with no explicit action or component, so resolution
         * depends on an app claiming that scheme.
         */
        fun openQq(activity: Activity) {
            val intent = Intent()
            intent.data = Uri.parse(
                "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2F" +
                        "qm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3DYOUR_QQ_GROUP_KEY"
            )
            try {
                activity.startActivity(intent)
            } catch (e: Exception) {
                // 未安装手Q或安装的版本不支持
                ToastUtils.showShort(StringUtils.getString(R.string.qq_not_install))
            }
        }

        /**
         * The mailto: URI is built by plain concatenation, so address is used as given. Subject
         * and body default to empty strings, and any exception from startActivity, such as no mail
         * app, is silently ignored.
         */
        fun openEmail(activity: Activity, address: String, title: String = "", content: String = "") {
            try {
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:" + address)
                    putExtra(Intent.EXTRA_SUBJECT, title)
                    putExtra(Intent.EXTRA_TEXT, content)
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
            }
        }

        /**
         * defaultTagNum is optional and forwarded unchanged.
         */
        fun openSearch(activity: Activity, defaultTagNum: Int? = null) {
            SearchGlobalActivity.startActivity(activity, defaultTagNum)
        }

        /**
         * Shows the collection chooser as a dialog fragment under the tag
         * "CollectionChooseToastFragment". The setters run before show so the fragment has its
         * category, id and collected flag when it appears.
         */
        fun showCollectionChooser(
            fragmentManager: FragmentManager, cate: String,
            id: String, isCollected: Boolean
        ) {
            // An empty id or "0" shows nothing. For example, id "0" returns without a fragment,
            // while id "15" shows the chooser.
            if (id != "" && id != "0") {
                val fragment = CollectionChooseToastFragment()
                fragment.setCategory(cate)
                fragment.setDetailId(id)
                fragment.setCollected(isCollected)
                fragment.show(fragmentManager, "CollectionChooseToastFragment")
            }
        }

        /**
         * A null activity is ignored. This goes through launchConversation, with isComment and
         * isCreate defaulting to false; routeJudouUrl and routeListUrl call it with only an id.
         */
        fun openCommentDetailOrNull(activity: Activity?, id: String?, isComment: Boolean = false, isCreate: Boolean = false) {
            if (activity == null) return
            CommentDetailActivity.launchConversation(activity, id, isComment, isCreate)
        }

        /**
         * Picks which ReviewPromptState check gates the rating dialog. With a picture it uses
         * shouldShowReviewOnLaunch; otherwise it uses isReviewCooldownOver. Either way,
         * showMarkDialog still applies its own already-shown guard.
         */
        fun showMarkDialogIfNeeded(activity: Activity, hasPictureBean: Boolean) {
            if (hasPictureBean) {
                val rePromptState = ReviewPromptState.Companion
                if (rePromptState.shouldShowReviewOnLaunch()
                ) {
                    showMarkDialog(activity)
                }
            } else {
                val rePromptState = ReviewPromptState.Companion
                if (rePromptState.isReviewCooldownOver()) {
                    showMarkDialog(activity)
                }
            }
        }

        fun openPrivacy(activity: Activity, url: String) {
            PrivacyActivity.startActivity(activity, url)
        }

        /**
         * Nothing is shown if the activity is finishing. Confirming goes through openBindPhone, so
         * the quick-login or phone-bind choice is made by remote config at that moment.
         */
        fun showBindDialog(activity: Activity) {
            if (!activity.isFinishing) {
                val dialogItem = BasePopDialogBean()
                dialogItem.title = StringUtils.getString(R.string.bind_pop_desc)
                val dialog = BasePopDialog(
                    activity,
                    StringUtils.getString(R.string.bind_pop_title),
                    listOf(dialogItem), null,
                    listOf(
                        StringUtils.getString(R.string.bind_pop_cancel),
                        StringUtils.getString(R.string.bind_pop_confirm)
                    ),
                    null
                )
                dialog.setListener(object : BasePopDialog.Listener() {
                    override fun onConfirm(dialog: BasePopDialog?) {
                        openBindPhone(activity)
                    }
                })
                dialog.showDialog()
            }
        }

        private fun routeDetailUrl(activity: Activity, params: HashMap<String, String>): Boolean {
            val type = params["type"] ?: ""
            val from = params["from"] ?: ""
            val id = params["id"] ?: ""

            // The sentence, buzzword, subject, poem and post types open even when id is empty and
            // return true. The remaining types require a non-empty id and return false without it.
            return when (type) {
                "sentence" -> {
                    openSentenceDetail(activity, id, null, from)
                    return true
                }
                "buzzword" -> {
                    openBuzzwordDetail(activity, id)
                    return true
                }
                "subject" -> {
                    openSubjectDetail(activity, id)
                    return true
                }
                "tag" -> {
                    if (id.isNotEmpty()) {
                        openTagDetail(activity, id)
                        return true
                    }
                    return false
                }
                "reference" -> {
                    if (id.isNotEmpty()) {
                        openReferenceDetail(activity, id)
                        return true
                    }
                    return false
                }
                "poem" -> {
                    openPoemDetail(activity, id)
                    return true
                }
                "author" -> {
                    if (id.isNotEmpty()) {
                        openAuthorDetail(activity, id)
                        return true
                    }
                    return false
                }
                "comment" -> {
                    if (id.isNotEmpty()) {
                        openCommentDetail(activity, id)
                        return true
                    }
                    return false
                }
                "status" -> {
                    if (id.isNotEmpty()) {
                        openStatusDetail(activity, id)
                        return true
                    }
                    return false
                }
                "user" -> {
                    if (id.isNotEmpty()) {
                        openUserDetail(activity, id)
                        return true
                    }
                    return false
                }
                "post" -> {
                    openPostDetail(activity, id)
                    return true
                }
                else -> {
                    // An unknown or missing type shows the upgrade dialog and returns false. For
                    // example, type "video" ends here.
                    showUpgradeDialog(activity)
                    false
                }
            }
        }

        private fun routeListUrl(activity: Activity, params: HashMap<String, String>): Boolean {
            val type = params["type"] ?: ""
            val id = params["id"] ?: ""
            return when (type) {
                "buzzword" -> {
                    openBuzzwordList(activity)
                    true
                }
                "subject" -> {
                    openSubjectList(activity)
                    true
                }
                "sentence" -> {
                    openSentenceList(activity)
                    true
                }
                "post" -> {
                    openPostList(activity)
                    true
                }
                "poem" -> {
                    openPoemList(activity)
                    true
                }
                "thread" -> {
                    // An empty id returns false without opening anything and without the upgrade
                    // dialog.
                    if (id.isNotEmpty()) {
                        openCommentDetailOrNull(activity, id)
                        true
                    } else {
                        false
                    }
                }
                "tag" -> {
                    openTagList(activity)
                    true
                }
                else -> {
                    // An unknown or missing type, including "author", shows the upgrade dialog and
                    // returns false.
                    showUpgradeDialog(activity)
                    false
                }
            }
        }

        /**
         * Both id and the bean may be null and are forwarded unchanged. routeDetailUrl passes an
         * id only, which may be "".
         */
        fun openBuzzwordDetail(activity: Activity, id: String?, item: BuzzwordBean? = null) {
            BuzzwordDetailActivity.startActivity(activity, id, item)
        }

        fun openBuzzwordList(activity: Activity) {
            BuzzwordListActivity.startActivity(activity)
        }
    }
}
