/*
 * Shows a share image with a row of share targets and an optional ad slot. The image and menu
 * slide up from below when the fragment is shown and slide back down when it is hidden. The host
 * supplies the bitmap, the ad bean and a ShareCallback, and setAdBean must run before the view is
 * built for the starting offset to include the ad height. An ad bean goes either to a brand view
 * or to a DSP view, whose bean is registered with GDT or CSJ lists under a placementId taken at
 * view creation and released on destroy. Visibility callbacks from the DSP view can switch between
 * those two ad sources.
 */
package tech.quamerel.judourili.ui.share

import android.animation.Animator
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.umeng.analytics.MobclickAgent

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.model.CSJBean
import tech.quamerel.judourili.model.GDTBean
import tech.quamerel.judourili.ui.ad.DspVisibilityListener
import tech.quamerel.judourili.ui.ad.ShareDSPView
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.util.ADUploadUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager
import tech.quamerel.judourili.util.onClick

/**
 * The fragment is the click listener for both ad views and the visibility listener for the DSP
 * view; all of that wiring happens in onCreateView.
 */
class SharePreviewFragment constructor() : Fragment(),
    ShareDSPView.ClickListener,
    ShareBrandView.BrandClickListener,
    DspVisibilityListener {

    private lateinit var rootContainer: ConstraintLayout
    private lateinit var imageContainer: RelativeLayout
    private lateinit var menuContainer: HorizontalScrollView
    private lateinit var dspView: ShareDSPView
    private lateinit var brandView: ShareBrandView
    private lateinit var adContainer: LinearLayout

    /**
     * Nullable, unlike the other views, so setBitmap can be called before onCreateView; the bitmap
     * is then kept in the field below and applied in onViewCreated.
     */
    private var imageView: ImageView? = null

    private var bitmap: Bitmap? = null
    private var adBean: ADBean? = null

    /**
     * Height in pixels reserved for the ad, computed by setAdBean; adding 140 dp to it gives how
     * far the image and menu sit below their resting position while hidden.
     */
    private var contentHeight = 0
    /**
     * Key under which GDTManager and CSJManager hold this fragment's ad beans; it stays 0 until
     * onViewCreated asks GDTManager for the next sequence.
     */
    private var placementId = 0

    private var listener: ShareCallback? = null

    /**
     * Public accessor for the private listener; every outgoing event uses a safe call on listener,
     * so with no callback set, shares, cancels and image-ready notices are dropped.
     */
    var callback: ShareCallback?
        get() = listener
        set(value) {
            this.listener = value
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_share_preview, container, false)
        rootContainer = view.findViewById(R.id.cl_share_preview_root_container)
        imageContainer = view.findViewById(R.id.rl_share_preview_image_container)
        imageView = view.findViewById(R.id.iv_share_preview_image)
        menuContainer = view.findViewById(R.id.sv_share_preview_menu_container)
        adContainer = view.findViewById(R.id.ll_share_preview_ad_container)
        dspView = view.findViewById(R.id.view_share_preview_ad_dsp)
        brandView = view.findViewById(R.id.view_share_preview_ad_brand)
        // This routes DSP clicks, DSP visibility changes and brand clicks to onClick, onHidden,
        // onGdtVisibilityChanged, onCsjVisibilityChanged and onBrandClick.
        dspView.clickListener = this
        dspView.adListener = this
        brandView.clickListener = this
        val wechatSession: ShareMenuItemView = view.findViewById(R.id.view_share_preview_wechat_session)
        val wechatTimeline: ShareMenuItemView = view.findViewById(R.id.view_share_preview_wechat_timeline)
        val qqFriends: ShareMenuItemView = view.findViewById(R.id.view_share_preview_qq_friends)
        val qqZone: ShareMenuItemView = view.findViewById(R.id.view_share_preview_qq_zone)
        val weibo: ShareMenuItemView = view.findViewById(R.id.view_share_preview_weibo)
        // Each menu item logs an analytics event, then passes a fixed target index from 0 to 4 and
        // the current bitmap to the callback; the receiver decides what each index means.
        wechatSession.onClick {
            MobclickAgent.onEvent(context, "share_card", "pyq")
            notifyShare(0)
        }
        wechatTimeline.onClick {
            MobclickAgent.onEvent(context, "share_card", "wx")
            notifyShare(1)
        }
        qqFriends.onClick {
            MobclickAgent.onEvent(context, "share_card", "qq")
            notifyShare(2)
        }
        qqZone.onClick {
            MobclickAgent.onEvent(context, "share_card", "qq_zone")
            notifyShare(3)
        }
        weibo.onClick {
            MobclickAgent.onEvent(context, "share_card", "wb")
            notifyShare(4)
        }
        // The image and menu start pushed down by menuHeight so showMenu can slide them up to 0.
        // For example, a contentHeight of 216 px plus 140 dp at density 3 (420 px) gives an offset
        // of 636 px.
        val menuHeight = contentHeight + SizeUtils.dp2px(140f)
        menuContainer.translationY = menuHeight.toFloat()
        imageContainer.translationY = menuHeight.toFloat()
        menuContainer.requestLayout()
        imageContainer.requestLayout()
        val actionBarContainer = view.findViewById<ConstraintLayout>(R.id.cl_share_preview_action_bar)
        val actionBarCancelItem = view.findViewById<ActionBarItem>(R.id.view_action_bar_cancel)
        // Top padding equal to the status bar height keeps the action bar content below the status
        // bar area.
        actionBarContainer.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)
        actionBarCancelItem.onClick {
            notifyCancel()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Taken before any ad is registered, since updateAdViews below adds beans to the manager
        // lists under this key.
        placementId = GDTManager.getInstance().nextSequence()
        super.onViewCreated(view, savedInstanceState)
        if (bitmap != null) {
            imageView!!.setImageBitmap(bitmap)
        }
        updateAdViews()
        // The slide-up is posted to run 50 ms later rather than started here; the same delay is
        // used when the fragment is shown again.
        Handler(Looper.getMainLooper()).postDelayed({
            showMenu()
        }, 50)
    }

    /**
     * Hiding slides the content back down by the current menuHeight. Showing runs updateAdViews
     * first, so a bean set while the fragment was hidden is applied before the slide-up.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            hideMenu()
        } else {
            updateAdViews()
            Handler(Looper.getMainLooper()).postDelayed({
                showMenu()
            }, 50)
        }
    }

    override fun onResume() {
        super.onResume()
        GDTManager.getInstance().resumeAds(placementId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both managers are cleared under the same key, because updateAdViews may have added the
        // bean to either list.
        CSJManager.getInstance().clearAds(placementId)
        GDTManager.getInstance().releaseAds(placementId)
    }

    /**
     * Chooses which ad view is visible. contentType 0 or 1 shows the brand view. Any other type
     * shows the DSP view only when the user has no bound phone and getShareAD leaves a dspADBean
     * that is not closed. dspType 1 sends that bean to CSJ and any other value sends it to GDT,
     * and the bean is also added to that manager's list for placementId so onDestroy can release
     * it. With no bean, both views are hidden.
     */
    private fun updateAdViews() {
        if (adBean == null) {
            dspView.visibility = View.GONE
            brandView.visibility = View.GONE
        } else {
            when (adBean!!.contentType) {
                0, 1 -> {
                    dspView.visibility = View.GONE
                    brandView.visibility = View.VISIBLE
                    brandView.setADBean(adBean)
                }
                else -> {
                    brandView.visibility = View.GONE
                    if (!UserSessionUtil.isBindPhone()) {
                        dspView.adBean = adBean
                        adBean!!.getShareAD()
                        if (adBean!!.dspADBean != null && (adBean!!.dspADBean?.closed != true)) {
                            dspView.visibility = View.VISIBLE
                            if (adBean!!.dspType != 1) {
                                GDTManager.getInstance().getBeansForPosition(placementId).add(adBean!!.dspADBean as GDTBean)
                                dspView.setGDTBean(adBean!!.dspADBean as GDTBean)
                            } else {
                                CSJManager.getInstance().getAdList(placementId).add(adBean!!.dspADBean as CSJBean)
                                dspView.setCSJBean(adBean!!.dspADBean as CSJBean)
                            }
                        } else {
                            dspView.visibility = View.GONE
                        }
                    } else {
                        dspView.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Ignored while the fragment is hidden. When the view becomes visible with a GDT bean, the
     * bean goes through setAdBean again to refresh contentHeight. When it is not visible and the
     * bean is GDT, getShareAD is asked for another DSP bean, and if none results dspType switches
     * to 1 so CSJ is used. setAdBean only updates fields, so the views change on the next
     * updateAdViews. A null adBean ends in setAdBean(null), which sets contentHeight to 0.
     */
    override fun onGdtVisibilityChanged(visibility: Boolean) {
        if (isHidden) {
            return
        }
        if (visibility) {
            if (adBean != null && adBean!!.dspType == 0) {
                setAdBean(adBean)
            }
        } else {
            if (adBean != null && adBean!!.dspType == 0) {
                adBean?.getShareAD()
            }
            if (adBean?.dspADBean == null) {
                adBean?.dspType = 1
            }
            setAdBean(adBean)
        }
    }

    /**
     * Mirrors onGdtVisibilityChanged for dspType 1: if getShareAD leaves no DSP bean, dspType
     * falls back to 0.
     */
    override fun onCsjVisibilityChanged(visibility: Boolean) {
        if (isHidden) {
            return
        }
        if (visibility) {
            if (adBean != null && adBean!!.dspType == 1) {
                setAdBean(adBean)
            }
        } else {
            if (adBean != null && adBean!!.dspType == 1) {
                adBean?.getShareAD()
            }
            if (adBean?.dspADBean == null) {
                adBean?.dspType = 0
            }
            setAdBean(adBean)
        }
    }

    /**
     * Reports the click only when adBean is set; with a null bean it returns without reporting.
     */
    override fun onClick() {
        ADUploadUtil.getInstance().onAdClicked(adBean ?: return)
    }

    /**
     * Called from the DSP view. A user with a bound phone gets a short toast; anyone else is
     * routed to the member page with the source tag ad_button.
     */
    override fun onHidden() {
        if (UserSessionUtil.isBindPhone()) {
            ToastUtils.showShort(R.string.you_are_vip_already)
        } else {
            JumpRouter.openMember(requireActivity(), "ad_button")
        }
    }

    /**
     * Opens the bean's schemeUrl through the app router, then reports the click; a null bean does
     * neither.
     */
    override fun onBrandClick(bean: ADBean?) {
        if (bean == null) {
            return
        }
        JumpRouter.routeJudouUrl(requireActivity(), bean.schemeUrl)
        ADUploadUtil.getInstance().onAdClicked(bean)

    }

    /**
     * Stores the bean and recomputes contentHeight but does not touch the views. contentType 1
     * always gets the large height. contentType 0 gets it only without a bound phone, other types
     * get 72 dp without a bound phone, and a bound phone gives 0. Example: a screen width of 1080
     * px at density 3 gives (1080 - 120) * 4.17 = 4003.2, stored as 4003.
     */
    fun setAdBean(bean: ADBean?) {
        adBean = bean
        contentHeight = if (bean == null) {
            0
        } else {
            when (bean.contentType) {
                1 -> {
                    ((ScreenUtils.getScreenWidth() - SizeUtils.dp2px(40f)) * 4.17f).toInt()
                }
                else -> {
                    if (UserSessionUtil.isBindPhone()) {
                        0
                    } else {
                        if (bean.contentType == 0) {
                            ((ScreenUtils.getScreenWidth() - SizeUtils.dp2px(40f)) * 4.17f).toInt()
                        } else {
                            SizeUtils.dp2px(72f)
                        }
                    }
                }
            }
        }
    }

    /**
     * Can be called before or after onCreateView: the field keeps the bitmap for onViewCreated,
     * and once imageView exists the bitmap is set on it directly.
     */
    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        imageView?.setImageBitmap(bitmap)
    }

    private fun showMenu() {
        imageContainer.animate().setDuration(250).translationY(0F).start()
        // Only the menu animation carries MenuAnimationListener, so the image-ready notice and
        // exposure check run once, when the menu reaches 0.
        menuContainer.animate().setListener(MenuAnimationListener()).setDuration(250).translationY(0F).start()
    }

    private fun hideMenu() {
        // Recomputed from the current contentHeight, so a setAdBean call made after creation
        // changes how far the content slides down.
        val menuHeight = contentHeight + SizeUtils.dp2px(140f)
        imageContainer.animate().setDuration(250).translationY(menuHeight.toFloat()).start()
        menuContainer.animate().setDuration(250).translationY(menuHeight.toFloat()).start()
    }

    private fun notifyShare(target: Int) {
        listener?.onShare(target, bitmap)
    }

    private fun notifyCancel() {
        listener?.onCancel()
    }

    /**
     * onShare receives the menu index and the bitmap, which is null if setBitmap was never called;
     * onShareImageReady fires 100 ms after the menu slide-up ends.
     */
    interface ShareCallback {
        fun onShare(target: Int, bitmap: Bitmap?)
        fun onCancel()
        fun onShareImageReady(bitmap: Bitmap?)
    }

    inner class MenuAnimationListener: Animator.AnimatorListener {

        override fun onAnimationRepeat(animator: Animator?) {

        }

        /**
         * After the slide-up, the callback is told 100 ms later that the image is ready, while
         * ADUploadUtil checks ad exposure of adContainer within rootContainer right away.
         */
        override fun onAnimationEnd(animator: Animator?) {
            Handler(Looper.getMainLooper()).postDelayed({
                listener?.onShareImageReady(bitmap)
            }, 100)
            ADUploadUtil.checkExposure(adContainer, rootContainer)
        }

        override fun onAnimationStart(animator: Animator?) {

        }

        override fun onAnimationCancel(animator: Animator?) {

        }
    }

}
