/*
 * Holds a share configuration, and on refreshTemplate records whether its template type differs
 * from the last one seen; setConfigureBean must be called first.
 */
package tech.quamerel.judourili.ui.share.tool

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ShareConfigureBean

class ShareToolContentView(context: Context) : ConstraintLayout(context) {
    private var configureBean: ShareConfigureBean? = null
    private var changed = false
    /**
     * -1 means no template has been recorded yet, so the first refreshTemplate with any real type
     * sets changed.
     */
    private var templateType: Int = -1
    init {
        View.inflate(context, R.layout.layout_share_tool_content_view, this)
    }

    fun setConfigureBean(configureBean: ShareConfigureBean) {
        this.configureBean = configureBean
    }

    fun refreshTemplate() {
        val tmpType = templateType
        if (configureBean == null || tmpType != configureBean!!.templateType) {
            templateType = configureBean!!.templateType
            changed = true
        }

    }

    fun onRefresh() {

    }
}
