/*
 * Holds an optional ad bean for a constraint-based container and reports it as shown, but only
 * when a bean is set and its unit ID passes the upload check.
 */
package tech.quamerel.judourili.ui.base

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.util.ADUploadUtil

/**
 * Desc: AD机制的容器布局
 */

open class ADContainerLayout(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs, 0) {

    var adBean: ADBean? = null


    /**
     * 上报广告数据
     */
    fun reportAdShow() {
        val adBean = adBean ?: return
        if (ADUploadUtil.isUploadAllowed(adBean.unitId)) {
            ADUploadUtil.getInstance().onAdShown(adBean)
        }
    }
}
