/*
 * Runs the membership purchase screen. It shows products, rights, an optional comment wall and the
 * agreement as rows of one multi-type list, and a price bar under it. A plan chosen in the header
 * row reaches onPlanSelected, and the buy button opens PayDialog. Payment then moves through
 * createOrder, getPayInfo, the WeChat or Alipay SDK and checkPayResult, and ends by posting
 * MEMBERSHIP_STATE_CHANGED_MSG. The fields currentProductBean, payType, orderNumber and
 * isPaySDKCalled carry the purchase across these async callbacks, so each step must set its field
 * before the next step reads it.
 */
package tech.quamerel.judourili.ui.member

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.util.ViewClickHelper
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import com.tencent.mm.opensdk.modelpay.PayReq
import tech.quamerel.judourili.event.MessageEvent
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import javax.inject.Inject
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.BasePopDialogBean
import tech.quamerel.judourili.model.MemberBean
import tech.quamerel.judourili.model.MemberCommentBean
import tech.quamerel.judourili.model.OrderBean
import tech.quamerel.judourili.model.PayInfoBean
import tech.quamerel.judourili.model.ProductBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.model.WechatPayInfoBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.BasePopDialog
import tech.quamerel.judourili.ui.dialog.PayDialog
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ShareUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.PayViewModel
import tech.quamerel.judourili.viewmodel.ProductViewModel

/**
 * 会员中心
 */
class MemberActivity : BaseActivity(), MemberAgreementListener, CustomRefreshLayout.RefreshListener {

    companion object {
        /**
         * The from value is stored under "member_from". onBaseCreate reads it back into
         * memberFrom, and purchaseProduct sends it with every order it creates.
         */
        fun startActivity(activity: Activity, from: String) {
            val intent = Intent(activity, MemberActivity::class.java)
            intent.putExtra("member_from", from)
            activity.startActivity(intent)
        }
    }

    private lateinit var refreshLayout: CustomRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var multiAdapter: MultiTypeAdapter
    private lateinit var tvPrice: TextView
    private lateinit var tvOriginPrice: TextView
    private lateinit var tvDiscountTips: TextView
    private lateinit var tvBuy: TextView
    /**
     * Set by requestPayInfo and read by queryOrderStatus. If it is still null there, an empty
     * string is sent.
     */
    private var orderNumber: String? = null
    /**
     * True only between sending a WeChat pay request and the first WX_PAY_MSG that follows. Pay
     * results that this screen did not start are therefore ignored.
     */
    private var isPaySDKCalled = false
    /**
     * Set only by onPlanSelected. While it is null, a click on buy does nothing.
     */
    private var currentProductBean: ProductBean? = null
    private var memberFrom: String? = null
    /**
     * Rewritten after each successful order creation: a payIndex of 1 gives "alipay" and any other
     * index gives "wxpay". The same value goes to getPayInfo and checkPayResult, so both calls
     * name the same channel.
     */
    private var payType = "wxpay"

    /**
     * The type codes 0 to 3 are what selector maps to binders. headerBean carries the products and
     * commentsBean the comments, and their order in items fixes the order on screen.
     */
    private val headerBean = MemberBean(0)
    private val rightsBean = MemberBean(1)
    private val commentsBean = MemberBean(2)
    private val agreementBean = MemberBean(3)
    /**
     * The same list object is handed to multiAdapter. Changes to it appear only after
     * notifyDataSetChanged.
     */
    private val items = ArrayList<Any>()

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * Resolved on first use, and that use must come after viewModelFactory has been injected.
     */
    private val productViewModel: ProductViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[ProductViewModel::class.java]
    }
    private val payViewModel: PayViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[PayViewModel::class.java]
    }

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        super.onBaseCreate(savedInstanceState)
        setContentView(R.layout.activity_member)
        refreshLayout = findViewById(R.id.refresh_layout)
        recyclerView = findViewById(R.id.rv_member_center)
        tvPrice = findViewById(R.id.tv_member_price_number)
        tvOriginPrice = findViewById(R.id.tv_member_origin_price)
        tvDiscountTips = findViewById(R.id.tv_member_discount_tips)
        recyclerView.layoutManager = LinearLayoutManager(this)
        refreshLayout.setCustomRefreshListener(this)
        refreshLayout.resetHeaderColor()
        // Assigning flags replaces all existing paint flags with strike-through only; it does not
        // add to them.
        tvOriginPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        headerBean.memberType = 1
        // 会员中心来源
        memberFrom = intent?.getStringExtra("member_from")
        // 导航栏
        val actionBack = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val actionExchange =
            findViewById<ActionBarItem>(R.id.view_action_bar_exchange)
        tvBuy = findViewById(R.id.tv_member_buy)
        // The label switches to renewal for users with a bound phone. queryOrderStatus applies the
        // same rule again after a payment.
        if (UserSessionUtil.isBindPhone()) {
            tvBuy.setText(R.string.member_renewal)
        }
        ViewClickHelper.setOnClick(actionBack) {
            finish()
        }
        ViewClickHelper.setOnClick(actionExchange) {
            if (!UserSessionUtil.isSessionValid()) JumpRouter.openLogin(this) else JumpRouter.openRedeemCode(this)
        }
        // 购买
        ViewClickHelper.setOnClick(tvBuy) {
            // Buy flow: with no selected plan nothing happens, and guests are sent to login.
            // Auto-renew plans only show a toast. Otherwise the dialog shows the discount price, a
            // space and the rmb_yuan string; for example, "19.9" becomes "19.9 " followed by that
            // string.
            currentProductBean?.let {
                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(this)
                    return@setOnClick
                }
                if (it.isAutoRenew == true) {
                    ToastUtils.showShort(R.string.member_update_app_tips)
                    return@setOnClick
                }
                if (UserSessionUtil.isSessionValid()) {
                    if (!isFinishing) {
                        val price =
                            String.format(
                                "%s %s",
                                currentProductBean!!.discountPrice!!,
                                StringUtils.getString(R.string.rmb_yuan)
                            )
                        val payDialog = PayDialog(this, price)
                        payDialog.setListener(object : PayDialog.PayActionListener {
                            // payIndex reaches purchaseProduct unchanged, and only the value 1
                            // selects Alipay.
                            override fun onConfirm(payIndex: Int) {
                                purchaseProduct(payIndex, currentProductBean)
                            }
                        })
                        payDialog.show()
                    }
                } else {
                    JumpRouter.openLogin(this)
                }
            }
        }

        // The HUD is dismissed by either callback of loadProducts. setupRecyclerView must run
        // before any callback, because the callbacks notify multiAdapter.
        showProgress(R.string.loading)
        setupRecyclerView()
        loadProducts(true)
        loadMemberComments()
    }

    /**
     * One MemberBean class is registered against four binders, and selector picks one per item by
     * its type. The first list holds header, rights and agreement. Comments are added only once
     * loaded. Notifications go to multiAdapter, which the RecyclerAdapterWithHF wrapper delegates
     * to.
     */
    private fun setupRecyclerView() {
        multiAdapter = MultiTypeAdapter().apply {
            register(MemberBean::class.java)
                .to(
                    MemberHeaderBinder(this@MemberActivity),
                    MemberRightsBinder(this@MemberActivity),
                    MemberCommentsBinder(),
                    MemberAgreementBinder(this@MemberActivity)
                ).withClassLinker(selector)
        }
        items.add(headerBean)
        items.add(rightsBean)
        items.add(agreementBean)
        multiAdapter.items = items

        val hfAdapter = RecyclerAdapterWithHF(multiAdapter)
        recyclerView.adapter = hfAdapter
    }

    override fun useDarkStatusBarFont(): Boolean {
        return false
    }

    /**
     * Only guests are affected: they are sent to login. For a logged-in user the click does
     * nothing here.
     */
    override fun onAgreementClicked() {
        if (!UserSessionUtil.isSessionValid()) {
            JumpRouter.openLogin(this)
        }
    }

    /**
     * 价格
     */
    override fun onPlanSelected(product: ProductBean?) {
        // A null product shows "--" and hides both the struck-through original price and the tips.
        currentProductBean = product
        tvPrice.text = currentProductBean?.discountPrice ?: "--"
        val costPrice = currentProductBean?.costPrice
        // The original price shows only when it is non-empty, not "0.0" and different from the
        // discount. For example, discount "19.9" with cost "30" shows "¥30" struck through, while
        // cost "19.9" hides it.
        if (!costPrice.isNullOrEmpty()
            && currentProductBean?.costPrice != "0.0"
            && currentProductBean?.discountPrice != currentProductBean?.costPrice
        ) {
            tvOriginPrice.visibility = View.VISIBLE
            tvOriginPrice.text = String.format("¥%s", costPrice)
        } else {
            tvOriginPrice.visibility = View.GONE
        }

        val discountTips = currentProductBean?.discountTips
        if (discountTips.isNullOrEmpty()) {
            tvDiscountTips.visibility = View.GONE
        } else {
            tvDiscountTips.visibility = View.VISIBLE
            tvDiscountTips.text = discountTips
        }
    }

    /**
     * The HUD is not shown on pull refresh. Once comments have loaded, loadMemberComments returns
     * at once, so a refresh reloads only the products.
     */
    override fun onRefresh() {
        loadProducts(showLoadingHud = false)
        loadMemberComments()
    }

    override fun onLoadMore() {

    }

    override fun onHeaderPositionChanged(position: Int) {

    }

    /**
     * 打开链接
     */
    override fun onLinkClick(url: String) {
        JumpRouter.openWebViewUrl(this, url, false)
    }

    /**
     * 邮箱
     */
    override fun onEmailClick(email: String) {
        JumpRouter.openEmail(this, email)
    }

    /**
     * 会员权益选项
     */
    override fun showRightsPopup(index: Int) {
        // Each index from 0 to 6 selects a title, description and image resource. The popup has a
        // single OK button.
        if (isFinishing) {
            return
        }
        var titleId = 0
        var contentId = 0
        var imageId = 0
        when (index) {
            0 -> {
                titleId = R.string.member_rights_title_remove_ad
                contentId = R.string.member_rights_pop_remove_ad_desc
                imageId = R.drawable.img_remove_ad
            }
            1 -> {
                titleId = R.string.member_rights_title_view_history
                contentId = R.string.member_rights_pop_view_history_desc
                imageId = R.drawable.img_view_history
            }
            2 -> {
                titleId = R.string.member_rights_title_member_badge
                contentId = R.string.member_rights_pop_member_badge_desc
                imageId = R.drawable.img_member_badge
            }
            3 -> {
                titleId = R.string.member_rights_title_unlock_template
                contentId = R.string.member_rights_pop_unlock_template_desc
                imageId = R.drawable.img_unlock_templates
            }
            4 -> {
                titleId = R.string.member_rights_title_unlock_font
                contentId = R.string.member_rights_pop_unlock_font_desc
                imageId = R.drawable.img_unlock_fonts
            }
            5 -> {
                titleId = R.string.member_rights_title_widgets
                contentId = R.string.member_rights_pop_unlock_widget_desc
                imageId = R.drawable.img_unlock_widgets
            }
            6 -> {
                titleId = R.string.member_rights_title_recommend
                contentId = R.string.member_rights_pop_recommend_desc
                imageId = R.drawable.img_member_recommend
            }
        }
        val popDialogBean = BasePopDialogBean()
        // The description goes into the bean's title field. The dialog's own title is the rights
        // name from titleId.
        popDialogBean.title = StringUtils.getString(contentId)
        val popDialog = BasePopDialog(
            this,
            StringUtils.getString(titleId),
            listOf(popDialogBean),
            imageId,
            listOf(StringUtils.getString(R.string.member_rights_ok)),
            null
        )
        popDialog
            .setListener(MemberRightsPopCallback())
            .showDialog()
    }

    /**
     * 点击了确定按钮
     */
    class MemberRightsPopCallback : BasePopDialog.Listener() {
        /**
         * Confirming adds no action beyond what BasePopDialog itself does.
         */
        override fun onConfirm(dialog: BasePopDialog?) {
        }
    }

    /**
     * 多布局定义
     */
    object selector : ClassLinker<MemberBean> {
        /**
         * Types 1, 2 and 3 map to rights, comments and agreement. Every other type, 0 included,
         * falls through to the header binder.
         */
        override fun index(
            position: Int,
            bean: MemberBean
        ): Class<out ItemViewBinder<MemberBean, *>> {
            return when (bean.type) {
                1 -> {
                    MemberRightsBinder::class.java
                }
                2 -> {
                    MemberCommentsBinder::class.java
                }
                3 -> {
                    MemberAgreementBinder::class.java
                }
                else -> {
                    MemberHeaderBinder::class.java
                }
            }
        }
    }


    /** --------------------------事件监听------------------------------------ */
    override fun usesEventBus(): Boolean {
        return true
    }

    /**
     * Login, logout and membership changes redraw all rows. The last of these also arrives from
     * this screen's own queryOrderStatus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(messageEvent: MessageEvent) {
        when (messageEvent.type) {
            MessageType.LOGIN_MSG -> {
                multiAdapter.notifyDataSetChanged()
            }
            MessageType.LOGOUT_MSG -> {
                multiAdapter.notifyDataSetChanged()
            }
            MessageType.MEMBERSHIP_STATE_CHANGED_MSG -> {
                multiAdapter.notifyDataSetChanged()
            }
            MessageType.WX_PAY_MSG -> {
                // The flag is cleared before the result is read, so a repeated WX_PAY_MSG is
                // ignored. A missing "result" counts as failure, and only "success" leads on to
                // the server-side status check.
                if (isPaySDKCalled) {
                    isPaySDKCalled = false
                    val arg = messageEvent.args!!
                    if ((arg.get("result") ?: "") == "success") {
                        queryOrderStatus()
                    } else {
                        ToastUtils.showShort(R.string.pay_fail)
                        dismissProgress()
                    }
                }
            }
            else -> {}
        }
    }


    /** -----------------------数据请求-------------------------------- */
    /**
     * 请求会员中心产品列表
     */
    private fun loadProducts(showLoadingHud: Boolean) {
        // Both outcomes stop the refresh animation and dismiss the HUD. Only success replaces the
        // header's product list; on failure the old list stays.
        productViewModel.loadMembership(showLoadingHud, object : ApiCallback<Response<ProductBean>> {
            override fun onFailure(e: ApiException) {
                refreshLayout.refreshIfIdle()
                dismissProgress()
            }

            override fun onSuccess(response: Response<ProductBean>) {
                refreshLayout.refreshIfIdle()
                dismissProgress()
                headerBean.memberProducts = response.data
                multiAdapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * 请求会员留言墙
     */
    private fun loadMemberComments() {
        // Skips the request once comments are held. A failed request leaves the list as it was.
        if (commentsBean.memberComments?.isNotEmpty() == true) {
            return
        }
        productViewModel.fetchMemberComments(object : ApiCallback<List<MemberCommentBean>> {
            override fun onFailure(e: ApiException) {}

            override fun onSuccess(response: List<MemberCommentBean>) {
                // An empty response removes the comment row. A non-empty one inserts it once and
                // replaces its data.
                if (response.isNullOrEmpty()) {
                    if (items.contains(commentsBean)) {
                        items.remove(commentsBean)
                    }
                } else {
                    if (!items.contains(commentsBean)) {
                        // With header, rights and agreement in place, index 2 puts the comments
                        // after rights and before the agreement.
                        items.add(2, commentsBean)
                    }
                    commentsBean.memberComments = response
                }
                multiAdapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Without a product id it returns before the HUD appears. From this point the HUD stays up
     * through order, pay info, SDK and status check, until a failure or the final result dismisses
     * it.
     */
    private fun purchaseProduct(payIndex: Int, productBean: ProductBean?) {
        val productId = productBean?.id ?: return
        showProgress(R.string.loading)
        payViewModel.createOrder(
            "member_product",
            productId,
            memberFrom,
            object : ApiCallback<OrderBean> {
                override fun onFailure(e: ApiException) {
                    dismissProgress()
                }

                override fun onSuccess(response: OrderBean) {
                    // payType is chosen only after the order exists, and requestPayInfo reads it
                    // straight away.
                    payType = if (payIndex == 1) {
                        "alipay"
                    } else {
                        "wxpay"
                    }
                    requestPayInfo(response)
                }

            })
    }

    private fun requestPayInfo(orderBean: OrderBean?) {
        // If the order number is missing, the HUD is dismissed and the chain stops. Otherwise the
        // number is stored so queryOrderStatus can use it after the SDK returns.
        val orderNumber = orderBean?.orderNumber ?: run {
            dismissProgress()
            return
        }
        this.orderNumber = orderNumber
        payViewModel.getPayInfo(orderNumber, payType, object : ApiCallback<PayInfoBean> {
            override fun onFailure(e: ApiException) {
                dismissProgress()
            }

            override fun onSuccess(response: PayInfoBean) {
                // The server's pay info is split by channel. An unrecognised payType only
                // dismisses the HUD.
                when (payType) {
                    "wxpay" -> {
                        launchWechatPay(response.wxpay)
                    }
                    "alipay" -> {
                        startAlipayPay(response.alipay)
                    }
                    else -> {
                        dismissProgress()
                    }
                }
            }

        })
    }

    private fun queryOrderStatus() {
        payViewModel.checkPayResult(orderNumber ?: "", payType, object : ApiCallback<UserBean?> {
            override fun onFailure(e: ApiException) {
                dismissProgress()
            }

            // The returned user is saved when present, and the mine page is flagged for refresh.
            // The buy label is set again for the new state, and MEMBERSHIP_STATE_CHANGED_MSG is
            // posted, which this activity also receives.
            override fun onSuccess(response: UserBean?) {
                response?.let { UserSessionUtil.saveUser(it) }
                GlobalData.getInstanceLazy().needRefreshMine = true
                ToastUtils.showShort(R.string.pay_success)
                dismissProgress()
                if (UserSessionUtil.isBindPhone()) {
                    tvBuy.setText(R.string.member_renewal)
                } else {
                    tvBuy.setText(R.string.member_buy)
                }
                EventBus.getDefault().post(MessageEvent(MessageType.MEMBERSHIP_STATE_CHANGED_MSG))
            }

        })
    }

    // 支付宝支付
    private fun startAlipayPay(alipay: String?) {
        // An empty order string fails at once and nothing reaches the SDK.
        if (alipay.isNullOrEmpty()) {
            ToastUtils.showShort(R.string.pay_fail)
            dismissProgress()
            return
        }
        // payV2 is called off the main thread, on a new Thread started for this payment. Only a
        // result status equal to "9000" goes on to queryOrderStatus; any other status shows the
        // failure toast.
        val payThread: Thread = object : Thread() {
            override fun run() {
                val payTask = PayTask(this@MemberActivity)
                val result = payTask.payV2(alipay, true)
                val payResult = PayResult(result)
                val resultStatus = payResult.getResultStatus()
                if (TextUtils.equals(resultStatus, "9000")) {
                    queryOrderStatus()
                } else {
                    ToastUtils.showShort(R.string.pay_fail)
                    dismissProgress()
                }
            }
        }
        payThread.start()
    }

    /**
     * 启动微信支付
     */
    private fun launchWechatPay(wxPayInfo: WechatPayInfoBean?) {
        // The flag is set before sendReq so that onEvent accepts the WX_PAY_MSG that follows. The
        // HUD stays up until that event arrives. A null pay info fails at once.
        if (wxPayInfo != null) {
            isPaySDKCalled = true
            val request = PayReq()
            request.appId = wxPayInfo.appId
            request.partnerId = wxPayInfo.partnerId
            request.prepayId = wxPayInfo.prepayId
            request.nonceStr = wxPayInfo.nonceString
            request.timeStamp = wxPayInfo.timestamp
            request.packageValue = wxPayInfo.packageName
            request.sign = wxPayInfo.sign
            ShareUtil.getInstance().getOrCreateWxApi().sendReq(request)
        } else {
            ToastUtils.showShort(R.string.pay_fail)
            dismissProgress()
        }
    }
}
