/*
 * Supplies the guide settings for highlighting the add button. The target is centred in a 40dp box
 * with a 20dp corner radius, and a 275 by 104dp tip image is offset 34dp vertically. onDismissed
 * stores the guide as shown and clears isSkipGuide, so UpdateFragment will not start it again.
 */
package tech.quamerel.judourili.ui.main.update

import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.ui.guide.GuideComponent
import tech.quamerel.judourili.util.SPUtil

class UpdateGuideStep : GuideComponent.GuideSpec() {

    override fun getOverlayColor(): Int {
        return 4
    }

    override fun getTargetCorner(): Int {
        return 48
    }

    override fun getTargetRadius(): Int {
        return SizeUtils.dp2px(20.0f)
    }

    /**
     * Pads the highlight so it spans SizeUtils.dp2px(40.0f) in total. For example, if that returns 120 and
     * the target is 80 wide, the padding is (120 - 80) / 2 = 20 on each side.
     */
    override fun getTargetWidthPadding(targetWidth: Int, targetHeight: Int): Int {
        return (SizeUtils.dp2px(40.0f) - targetWidth) / 2
    }

    /**
     * The height is centred the same way. A target taller than the box gives negative padding, and
     * integer division truncates. For example, with 120 and 81, the result is 39 / 2 = 19.
     */
    override fun getTargetHeightPadding(targetWidth: Int, targetHeight: Int): Int {
        return (SizeUtils.dp2px(40.0f) - targetHeight) / 2
    }

    override fun getTargetOffsetX(targetWidth: Int, targetHeight: Int): Int {
        return (SizeUtils.dp2px(40.0f) - targetHeight) / 2
    }

    override fun getTargetOffsetY(targetWidth: Int, targetHeight: Int): Int {
        return (SizeUtils.dp2px(40.0f) - targetWidth) / 2
    }

    override fun getImageResource(): Int {
        return R.drawable.ic_guide_update_create
    }

    override fun getTipsWidth(): Int {
        return SizeUtils.dp2px(275.0f)
    }

    override fun getTipsHeight(): Int {
        return SizeUtils.dp2px(104.0f)
    }

    override fun getOffsetY(targetWidth: Int, targetHeight: Int): Int {
        return SizeUtils.dp2px(34.0f)
    }

    override fun getRightMargin(targetWidth: Int, targetHeight: Int): Int {
        return -37
    }

    /**
     * The flag is cleared on dismissal so that UpdateFragment's isSkipGuide check no longer blocks
     * guides.
     */
    override fun onDismissed() {
        SPUtil.getInstance().isUpdateCreateGuideShowed = true
        GuideComponent.isSkipGuide = false
    }
}
