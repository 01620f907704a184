/*
 * Shows a poem's annotation, translation and appreciation as three selectable tabs in a share-tool
 * panel, with an ad slot below them. setPoemBean hides each tab whose text is empty and opens the
 * first tab that has text. showTab recolours the titles, swaps the text and scrolls back to the
 * top. The ad is rebuilt each time the panel's position settles, and again when a CSJ or GDT
 * visibility callback reports a result; when the current network yields no bean, dspType is
 * switched to the other network. The callbacks are ignored while the panel is at position 2, the
 * position collapse() moves it to.
 */
package tech.quamerel.judourili.ui.poem

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ColorUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CSJBean
import tech.quamerel.judourili.model.GDTBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.ui.ad.DspVisibilityListener
import tech.quamerel.judourili.ui.ad.ShareDSPView
import tech.quamerel.judourili.ui.share.ShareToolContainerSuperView
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager
import tech.quamerel.judourili.util.ViewClickHelper

class PoemAnnotationView(context: Context, attrs: AttributeSet) : ShareToolContainerSuperView(context, attrs), ShareDSPView.ClickListener, DspVisibilityListener {
    /**
     * Index of the tab on screen: 0 annotation, 1 translation, 2 appreciation. setPoemBean sets it
     * one below the wanted tab so that showTab's change check passes.
     */
    private var selectedTab = 0
    private var poem: PoemBean? = null
    private lateinit var closeButton: ImageView
    private lateinit var annotationTitle: TextView
    private lateinit var translationTitle: TextView
    private lateinit var appreciationTitle: TextView
    private lateinit var scrollView: ScrollView
    private lateinit var contentText: TextView
    private lateinit var contentContainer: ConstraintLayout
    private lateinit var adDspView: ShareDSPView
    /**
     * Picks which CSJManager or GDTManager list the ad bean is added to. It stays 0 unless
     * setDSPIndex is called before the ad refresh.
     */
    private var dspIndex: Int = 0

    init {
        val view = View.inflate(context, R.layout.layout_poem_detail_annotation_view, this)
        closeButton = view.findViewById(R.id.iv_share_tool_close)
        annotationTitle = view.findViewById(R.id.tv_poem_annotation_title_annotation)
        translationTitle = view.findViewById(R.id.tv_poem_annotation_title_translation)
        appreciationTitle = view.findViewById(R.id.tv_poem_annotation_title_appreciation)
        scrollView = view.findViewById(R.id.sv_poem_detail_annotation)
        contentText = view.findViewById(R.id.tv_poem_annotation_content)
        contentContainer = view.findViewById(R.id.cl_poem_detail_content_container)
        adDspView = view.findViewById(R.id.view_poem_detail_annotation_ad_dsp)
        // This view receives the ad view's click and load-result callbacks.
        adDspView.clickListener = this
        adDspView.adListener = this

        ViewClickHelper.setOnClick(closeButton) {
            animateToPosition(2)
        }
        ViewClickHelper.setOnClick(annotationTitle) {
            showTab(0)
        }
        ViewClickHelper.setOnClick(translationTitle) {
            showTab(1)
        }
        ViewClickHelper.setOnClick(appreciationTitle) {
            showTab(2)
        }
    }

    private fun showTab(tab: Int) {
        // Choosing the tab that is already selected does nothing, so the scroll position is kept.
        if (selectedTab != tab) {
            selectedTab = tab
            when (tab) {
                0 -> {
                    annotationTitle.setTextColor(ColorUtils.getColor(R.color.colorHighlight))
                    translationTitle.setTextColor(Color.parseColor("#B2B2B2"))
                    appreciationTitle.setTextColor(Color.parseColor("#B2B2B2"))
                    contentText.text = poem?.annotation ?: ""
                }
                1 -> {
                    annotationTitle.setTextColor(Color.parseColor("#B2B2B2"))
                    translationTitle.setTextColor(ColorUtils.getColor(R.color.colorHighlight))
                    appreciationTitle.setTextColor(Color.parseColor("#B2B2B2"))
                    contentText.text = poem?.translation ?: ""
                }
                2 -> {
                    annotationTitle.setTextColor(Color.parseColor("#B2B2B2"))
                    translationTitle.setTextColor(Color.parseColor("#B2B2B2"))
                    appreciationTitle.setTextColor(ColorUtils.getColor(R.color.colorHighlight))
                    contentText.text = poem?.appreciation ?: ""
                }
                else -> {
                    contentText.text = ""
                }
            }
            // Each newly opened tab starts from the top of its text.
            scrollView.scrollTo(0, 0)
        }
    }

    private fun refreshAd() {
        // getAD runs before dspADBean is read, so the checks below see whatever bean it leaves on
        // the poem.
        poem?.getAD()
        // The ad shows only when the user has not bound a phone, a bean exists and the bean is not
        // marked closed; in every other case the view is hidden.
        if (!UserSessionUtil.isBindPhone() && poem?.dspADBean != null && poem?.dspADBean?.closed != true) {
            adDspView.visibility = View.VISIBLE
            // dspType 1 is served by CSJ, any other type by GDT
            if (poem!!.dspType == 1) {
                // The bean is added to the list at dspIndex before the view shows it. The
                // unchecked cast requires dspType to match the bean's class, or it throws
                // ClassCastException.
                CSJManager.getInstance().getAdList(dspIndex).add(poem!!.dspADBean as CSJBean)
                adDspView.setCSJBean(poem!!.dspADBean as CSJBean)
            } else {
                GDTManager.getInstance().getBeansForPosition(dspIndex).add(poem!!.dspADBean as GDTBean)
                adDspView.setGDTBean(poem!!.dspADBean as GDTBean)
            }
        } else {
            adDspView.visibility = View.GONE
        }
    }

    override fun onGdtVisibilityChanged(success: Boolean) {
        // Results that arrive while the panel sits at position 2 are dropped.
        if (mPositionType == 2) {
            return
        }
        if (success) {
            // A success only triggers a refresh while GDT (type 0) is still the chosen network.
            if (poem?.dspType == 0) {
                refreshAd()
            }
        } else {
            // On failure, only a poem still on GDT asks getAD for another bean. refreshAd below
            // runs in every failure case and hides the view if no bean turns up.
            if (poem?.dspType == 0) {
                poem?.getAD()
            }
            // fall back to CSJ when no GDT ad is available
            if (poem?.dspADBean == null) {
                poem?.dspType = 1
            }
            refreshAd()
        }
    }

    override fun onClick() {
    }

    override fun onPositionSettled() {
        super.onPositionSettled()
        // Each time the panel finishes moving, the ad is rebuilt from the poem's current bean.
        refreshAd()
    }

    override fun onHidden() {
        // Users with a bound phone get a toast; all others are sent to the member page, which
        // requires the context to be an Activity.
        if (UserSessionUtil.isBindPhone()) {
            ToastUtils.showShort(R.string.you_are_vip_already)
        } else {
            JumpRouter.openMember(context as Activity, "ad_button")
        }
    }

    fun collapse() {
        // Nothing animates if the panel is already at position 2. expand below moves the panel
        // only from position 2 to position 1.
        if (mPositionType != 2) {
            animateToPosition(2)
        }
    }

    fun expand() {
        if (mPositionType == 2) {
            animateToPosition(1)
        }
    }

    override fun onCsjVisibilityChanged(success: Boolean) {
        if (mPositionType == 2) {
            return
        }
        if (success) {
            // Mirrors onGdtVisibilityChanged with the types swapped: a success refreshes only for
            // type 1, and a failure retries getAD only for type 1.
            if (poem?.dspType == 1) {
                refreshAd()
            }
        } else {
            if (poem?.dspType == 1) {
                poem?.getAD()
            }
            // fall back to GDT when no CSJ ad is available
            if (poem?.dspADBean == null) {
                poem?.dspType = 0
            }
            refreshAd()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            // Making the container at least as tall as the scroll view lets short text fill the
            // visible area. This is redone only when the bounds change.
            contentContainer.minHeight = scrollView.measuredHeight
        }
    }

    fun setDSPIndex(dsp: Int) {
        dspIndex = dsp
    }

    fun setPoemBean(p: PoemBean?) {
        // Stays -1 when all three texts are empty.
        var initTab = -1
        // A null poem is ignored, and the previous poem stays on screen.
        if (p == null) {
            return
        }
        // An equal poem keeps the current tab and scroll position.
        if (poem != p) {
            poem = p
            // isEmpty() != false is true for both null and empty text, so such tabs are hidden.
            if (p.annotation?.isEmpty() != false) {
                annotationTitle.visibility = View.GONE
            } else {
                // The tabs are checked in the order annotation, translation, appreciation, and the
                // first one with text becomes initTab.
                if (initTab == -1) {
                    initTab = 0
                }
                annotationTitle.visibility = View.VISIBLE
            }
            if (poem?.translation?.isEmpty() != false) {
                translationTitle.visibility = View.GONE
            } else {
                if (initTab == -1) {
                    initTab = 1
                }
                translationTitle.visibility = View.VISIBLE
            }
            if (poem?.appreciation?.isEmpty() != false) {
                appreciationTitle.visibility = View.GONE
            } else {
                if (initTab == -1) {
                    initTab = 2
                }
                appreciationTitle.visibility = View.VISIBLE
            }
            // For example, an empty annotation with a non-empty translation gives initTab 1.
            // selectedTab becomes 0, so showTab(1) sees a change and draws the translation. With
            // no text at all, initTab -1 gives selectedTab -2, and showTab(-1) clears the text.
            selectedTab = initTab - 1
            showTab(initTab)
        }
    }

}
