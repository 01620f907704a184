package tech.quamerel.judourili.ui.main.mine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.umeng.analytics.MobclickAgent
import tech.quamerel.judourili.util.onClick
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.R
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.MineBean
import tech.quamerel.judourili.ui.dialog.RecommendTipsDialog
import tech.quamerel.judourili.ui.guide.GuideComponent
import tech.quamerel.judourili.ui.main.HomeView
import tech.quamerel.judourili.ui.main.MainBaseFragment
import tech.quamerel.judourili.ui.setting.SettingActivity
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.UserSessionUtil

class MineFragment : MainBaseFragment(), MineClickListener {
    private lateinit var mineItems: ArrayList<MineBean>
    private var adapter: MultiTypeAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var messagePointView: View? = null
    private var messageIcon: ImageView? = null
    private var guideComponent: GuideComponent? = null
    private var mainListener: HomeView? = null

    private fun buildMineItems() {
        mineItems = ArrayList()

        // List order is display order; types 0 and 1 map to the header and VIP binders through
        // MineTypeSelector.
        mineItems.add(MineBean(0))
        mineItems.add(MineBean(1))
        // Type 2 rows are told apart in onItemClick only by their title resource, so each title
        // must be unique.
        mineItems.add(MineBean(2,
            R.string.mine_comment, R.drawable.ic_mine_comments))
        mineItems.add(MineBean(2,
            R.string.mine_collection, R.drawable.ic_mine_collections))
        mineItems.add(MineBean(2,
            R.string.view_history, R.drawable.ic_mine_history))
        mineItems.add(MineBean(2, R.string.mine_recommend, R.drawable.ic_mine_recommend))
        mineItems.add(MineBean(2, R.string.widget, R.drawable.ic_mine_widget))
        mineItems.add(MineBean(2, R.string.redeem_code, R.drawable.ic_mine_redeem_code))
        mineItems.add(MineBean(2, R.string.goto_comment, R.drawable.ic_mine_star))
        mineItems.add(MineBean(2, R.string.help_feedback, R.drawable.ic_mine_feedback))

    }

    private fun setupAdapter() {
        adapter = MultiTypeAdapter().apply {
            register(MineBean::class.java).to(
                MineHeaderBinder(this@MineFragment),
                MineVIPBinder(this@MineFragment),
                MineItemBinder(this@MineFragment)
            ).withClassLinker(MineTypeSelector)
            items = mineItems
            recyclerView!!.adapter = this
        }
    }

    // Type 0 is the header, type 1 the VIP card, anything else a plain item
    private object MineTypeSelector
        : ClassLinker<MineBean> {
        override fun index(position: Int, t: MineBean): Class<out ItemViewBinder<MineBean, *>> {
            return when(t.type){
                0 -> MineHeaderBinder::class.java
                1 -> MineVIPBinder::class.java
                else -> MineItemBinder::class.java
            }
        }
    }

    private fun initGuide() {
        // The guide needs the message icon, which exists only after onCreateView has run.
        if (!SPUtil.getInstance().isMineMessageGuideShowed && messageIcon != null) {
            if (!GuideComponent.isBlockBackKey) {
                GuideComponent.isBlockBackKey = true
                // Setting the flag before layout stops a second guide being queued while this one
                // waits; onDismissed clears it again.
                messageIcon!!.viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    // Waits for a layout pass so the icon has its final size and position before
                    // the guide is measured against it.
                    override fun onGlobalLayout() {
                        guideComponent = GuideComponent(
                            messageIcon!!, activity!!,
                            MineGuideStyle()
                        )

                        // Removed after the first callback so only one guide is created per
                        // registration.
                        messageIcon!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }
    }

    private fun showRecommendDialog() {
        if (requireActivity().isFinishing) return
        // Recorded before the dialog is shown, so the time is stored even if showing fails.
        SPUtil.getInstance().lastDailyTipsShowTime = System.currentTimeMillis()
        RecommendTipsDialog(requireActivity())
            .setListener(object : RecommendTipsDialog.RecommendTipsListener {
                override fun onConfirmClicked(dialog: RecommendTipsDialog?) {
                    JumpRouter.openMember(requireActivity(), "mine_recommend_dialog")
                }
            })
            .show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_mine, container, false
        )
        recyclerView = view.findViewById(R.id.rv_mine)
        messagePointView = view.findViewById(R.id.v_mine_message_point)
        recyclerView!!.layoutManager = LinearLayoutManager(context)

        val ivMessage = view.findViewById<ImageView>(R.id.iv_mine_message)
        messageIcon = ivMessage
        val ivSetting = view.findViewById<ImageView>(R.id.iv_mine_setting)
        ivMessage.onClick {
            if (UserSessionUtil.isSessionValid()) {
                JumpRouter.openMessages(requireActivity())
            } else {
                JumpRouter.openLogin(requireActivity())
            }
        }
        ivSetting.onClick {
            SettingActivity.startActivity(requireActivity())
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Items must be built first: setupAdapter reads the lateinit list and would throw if it
        // were unset.
        buildMineItems()
        // Needs recyclerView from onCreateView, which setupAdapter dereferences with !!.
        setupAdapter()
        refreshView()
    }

    override fun onInitData() {
        // Scrolls the list back to the top whenever this runs.
        recyclerView?.smoothScrollToPosition(0)
    }

    override fun startPageTracking() {
        super.startPageTracking()

        initGuide()

        MobclickAgent.onEvent(context, "tab_view", "mine")

        // The flag is consumed here: it is reset to false so showLoading runs once for each time
        // it is set.
        GlobalData.instance.apply {
            if (needRefreshMine) {
                needRefreshMine = false
                mainListener?.showLoading()
            }
        }
    }

    override fun endPageTracking() {
        super.endPageTracking()
        // Leaving the page while the guide is up: close it and let it show again next time
        if (GuideComponent.isBlockBackKey) {
            guideComponent?.dismiss()
            SPUtil.getInstance().isMineMessageGuideShowed = false
        }
    }

    override fun onDataReady() {
        refreshView()
    }

    override fun onRefreshData() {
        refreshView()
    }

    fun refreshView() {
        if (ReviewPromptState.isBindRequired()) {
            // refreshView can run through onDataReady or onRefreshData while detached, where
            // requireActivity would throw, so context and activity are checked first.
            if (context != null && activity != null && !requireActivity().isFinishing) {
                JumpRouter.showBindDialog(requireActivity())
            }
        }

        // The dot shows when any of these counters is above zero and hides only when all are zero
        // or less.
        if (GlobalData.instance.unreadInformCount > 0
            || GlobalData.instance.unreadFollowCount > 0
            || GlobalData.instance.unreadFavouriteCount > 0
            || GlobalData.instance.unreadCommentCount > 0
            || GlobalData.instance.unreadCollectionCount > 0){
            messagePointView?.visibility = View.VISIBLE
        } else {
            messagePointView?.visibility = View.GONE
        }

        // adapter is still null before onViewCreated, so this does nothing then.
        adapter?.notifyDataSetChanged()
    }

    fun setMainListener(listener: HomeView?) {
        mainListener = listener
    }

    override fun onFavouritesClick() {
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(requireActivity())
        } else {
            JumpRouter.openMyFavourites(requireActivity())
        }
    }

    override fun onVipClick() {
        JumpRouter.openMember(requireActivity(), "mine_button")
    }

    override fun onFollowingsClick() {
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(requireActivity())
        } else {
            JumpRouter.openMyFollows(requireActivity())
        }
    }

    override fun onItemClick(mine: MineBean) {
        // Rows with no title have no action here.
        if (mine.title == null) {
            return
        }

        when(mine.title) {
            R.string.mine_comment -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                } else {
                    JumpRouter.openMyComments(requireActivity())
                }
            }
            R.string.mine_collection -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                } else {
                    JumpRouter.openCollectionList(requireActivity())
                }
            }
            R.string.mine_recommend -> {
                // This checks only the bound phone, not the session, unlike most rows.
                if (!UserSessionUtil.isBindPhone()) {
                    showRecommendDialog()
                } else {
                    JumpRouter.openRecommend(requireActivity())
                }
            }
            R.string.view_history -> {
                // History needs a valid session first, then a bound phone; without the phone the
                // member page opens instead.
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                } else if (!UserSessionUtil.isBindPhone()) {
                    JumpRouter.openMember(requireActivity(), "history_button")
                } else {
                    JumpRouter.openHistory(requireActivity())
                }
            }
            R.string.redeem_code -> {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(requireActivity())
                } else {
                    JumpRouter.openRedeemCode(requireActivity())
                }
            }
            R.string.help_feedback -> {
                JumpRouter.openWebView(requireActivity())
            }
            R.string.goto_comment -> {
                JumpRouter.openAppRating(requireActivity())
            }
            R.string.widget -> {
                // Set before the refresh so rebound rows read the updated flag.
                SPUtil.getInstance().isMineWidgetNewShowed = true
                adapter?.notifyDataSetChanged()
                JumpRouter.openWidgetHome(requireActivity())
            }
        }
    }

    override fun onHeaderClick() {
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(requireActivity())
        } else {
            JumpRouter.openUserDetail(requireActivity(), UserSessionUtil.getLastLoginTime().toString())
        }
    }

    override fun onWorksClick() {
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(requireActivity())
        } else {
            JumpRouter.openMyWorks(requireActivity())
        }
    }

    override fun onEditProfileClick() {
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(requireActivity())
        } else {
            JumpRouter.openProfile(requireActivity())
        }
    }

    class MineGuideStyle : GuideComponent.GuideSpec() {
        override fun getTipsWidth() = SizeUtils.dp2px(207F)

        override fun getTipsHeight() = SizeUtils.dp2px(102F)

        override fun getTargetCorner() = 16

        override fun getTargetRadius() = SizeUtils.dp2px(20F)

        override fun getTargetOffsetX(targetWidth: Int, targetHeight: Int) =
            (SizeUtils.dp2px(40F) - targetHeight) / 2

        override fun getTargetOffsetY(targetWidth: Int, targetHeight: Int) =
            (SizeUtils.dp2px(40F) - targetWidth) / 2

        /**
         * Pads the target out to a box of SizeUtils.dp2px(40F); if that returns 120 and the target is 72
         * wide, each side gets (120 - 72) / 2 = 24.
         */
        override fun getTargetWidthPadding(targetWidth: Int, targetHeight: Int) =
            (SizeUtils.dp2px(40F) - targetWidth) / 2

        override fun getTargetHeightPadding(targetWidth: Int, targetHeight: Int) =
            (SizeUtils.dp2px(40F) - targetHeight) / 2

        override fun getLeftMargin(targetWidth: Int, targetHeight: Int) =
            SizeUtils.dp2px(36F)

        override fun getOffsetY(targetWidth: Int, targetHeight: Int) =
            SizeUtils.dp2px(-13F)

        override fun getOverlayColor() = 4

        override fun getImageResource() = R.drawable.ic_guide_mine_message

        override fun onDismissed() {
            // Marks the guide as seen and releases the back-key block, so initGuide will not show
            // it again.
            SPUtil.getInstance().isMineMessageGuideShowed = true
            GuideComponent.isBlockBackKey = false
        }
    }
}
