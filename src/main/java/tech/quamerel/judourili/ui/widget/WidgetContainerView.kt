/*
 * Hosts eight lazily created widget templates in one frame and shows the one whose id matches the
 * current WidgetBean. The container's own size comes from the bean's size string and the scale
 * factor, and is fixed once. The public setters pass an option value to whichever template the
 * current bean's templateId selects. Set scale before assigning widgetBean or calling
 * addShadowView, because both read it only when they create children or compute the size. An
 * optional shadow background view can sit beneath the templates.
 */
package tech.quamerel.judourili.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.ui.share.ShadowShapeDrawable
import tech.quamerel.judourili.ui.widget.template.WidgetTemplate1
import tech.quamerel.judourili.ui.widget.template.WidgetTemplate2
import tech.quamerel.judourili.ui.widget.template.WidgetTemplate3
import tech.quamerel.judourili.ui.widget.template.WidgetTemplate4
import tech.quamerel.judourili.ui.widget.template.WidgetTemplate5
import tech.quamerel.judourili.ui.widget.template.WidgetTemplate6
import tech.quamerel.judourili.ui.widget.template.WidgetTemplate7
import tech.quamerel.judourili.ui.widget.template.WidgetTemplate8
import tech.quamerel.judourili.util.WidgetUtil

/**
 * The constructor takes an AttributeSet, so the view is created from XML layout inflation.
 */
class WidgetContainerView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    // 为每个 templateId 单独创建 View
    private var template1: WidgetTemplate1? = null
    private var template2: WidgetTemplate2? = null
    private var template3: WidgetTemplate3? = null
    private var template4: WidgetTemplate4? = null
    private var template5: WidgetTemplate5? = null
    private var template6: WidgetTemplate6? = null
    private var template7: WidgetTemplate7? = null
    private var template8: WidgetTemplate8? = null

    // 阴影背景绘制
    private var shadowDrawable: ShadowShapeDrawable? = null

    /**
     * The template children stay at their unscaled pixel size and are shrunk with scaleX/scaleY.
     * When scale is below 1, their layout bounds are larger than this container, so clipping would
     * cut off the part that is still visible after scaling.
     */
    init {
        // 允许子View超出容器边界
        clipChildren = false
        clipToPadding = false
    }

    // WidgetBean 更新时切换可见性或更新内容
    var widgetBean: WidgetBean? = null
        set(value) {
            field = value
            // A null bean or null templateId matches no branch, so the templates keep their
            // current visibility and content.
            val tid = value?.templateId
            // 显示对应模板，并隐藏同尺寸的其他模板
            when (tid) {
                // Only templates of the same size are hidden: 1 and 4 are toPixels(2) by
                // toPixels(2), 2, 5 and 7 are 4 by 2, and 3, 6 and 8 are 4 by 3. A previously
                // shown template of another size keeps its visibility.
                1 -> {
                    getTemplate1().setWidgetBean(value)
                    getTemplate1().visibility = VISIBLE
                    template4?.visibility = GONE
                }
                2 -> {
                    getTemplate2().widgetBean = value
                    getTemplate2().visibility = VISIBLE
                    template5?.visibility = GONE
                    template7?.visibility = GONE
                }
                3 -> {
                    getTemplate3().widgetBean = value
                    getTemplate3().visibility = VISIBLE
                    template6?.visibility = GONE
                    template8?.visibility = GONE
                }
                4 -> {
                    getTemplate4().setWidgetBean(value)
                    getTemplate4().visibility = VISIBLE
                    template1?.visibility = GONE
                }
                5 -> {
                    getTemplate5().setWidgetBean(value)
                    getTemplate5().visibility = VISIBLE
                    template2?.visibility = GONE
                    template7?.visibility = GONE
                }
                6 -> {
                    getTemplate6().widgetBean = value
                    getTemplate6().visibility = VISIBLE
                    template3?.visibility = GONE
                    template8?.visibility = GONE
                }
                7 -> {
                    getTemplate7().setWidgetBean(value)
                    getTemplate7().visibility = VISIBLE
                    template2?.visibility = GONE
                    template5?.visibility = GONE
                }
                8 -> {
                    getTemplate8().setWidgetBean(value)
                    getTemplate8().visibility = VISIBLE
                    template3?.visibility = GONE
                    template6?.visibility = GONE
                }
            }
            // 尺寸未确定时根据 size 计算布局尺寸
            if (measuredWidth == 0 || measuredHeight == 0) {
                // The branch that fits "md" gives width scale*toPixels(4) and height
                // scale*toPixels(2). For example, with scale 0.5 and a toPixels(4) result of 400,
                // the width would be 200. Any value other than "sm" or "md", including a null bean
                // or null size, falls to the 4-by-3 branch.
                when (value?.size) {
                    "sm" -> {
                        measuredWidth = (scale * WidgetUtil.toPixels(2)).toInt()
                        measuredHeight = measuredWidth
                    }
                    "md" -> {
                        measuredWidth = (scale * WidgetUtil.toPixels(4)).toInt()
                        measuredHeight = (scale * WidgetUtil.toPixels(2)).toInt()
                    }
                    else -> {
                        measuredWidth = (scale * WidgetUtil.toPixels(4)).toInt()
                        measuredHeight = (scale * WidgetUtil.toPixels(3)).toInt()
                    }
                }
                // The stored dimensions are only read in onMeasure, so a new layout pass is needed
                // for them to take effect.
                requestLayout()
            }
        }

    /**
     * These are private fields of this class, not View's measured values. onMeasure reports them,
     * and they stay 0 until widgetBean is first set.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0

    /**
     * This value is copied into each child's scaleX/scaleY only when that child is created, and is
     * used in the size calculation in the widgetBean setter. Changing it afterwards does not
     * affect children that already exist.
     */
    var scale: Float = 1f

    /** 惰性创建各模板，统一添加到容器 */
    private fun getTemplate1(): WidgetTemplate1 {
        // A template is created at most once and then reused. Its layout params use the unscaled
        // pixel size and are centered, so scaling around the default center pivot keeps it
        // centered in the scaled container.
        if (template1 == null) {
            template1 = WidgetTemplate1(context).also {
                it.scaleX = scale
                it.scaleY = scale
                // addView attaches default layout params first. The next statement then replaces
                // them with the fixed size and centered gravity.
                addView(it)
                it.layoutParams = LayoutParams(
                    WidgetUtil.toPixels(2),
                    WidgetUtil.toPixels(2)
                ).apply { gravity = Gravity.CENTER }
            }
        }
        return template1!!
    }
    private fun getTemplate2(): WidgetTemplate2 {
        if (template2 == null) {
            template2 = WidgetTemplate2(context).also {
                it.scaleX = scale
                it.scaleY = scale
                addView(it)
                it.layoutParams = LayoutParams(
                    WidgetUtil.toPixels(4),
                    WidgetUtil.toPixels(2)
                ).apply { gravity = Gravity.CENTER }
            }
        }
        return template2!!
    }
    private fun getTemplate3(): WidgetTemplate3 {
        if (template3 == null) {
            template3 = WidgetTemplate3(context).also {
                it.scaleX = scale
                it.scaleY = scale
                addView(it)
                it.layoutParams = LayoutParams(
                    WidgetUtil.toPixels(4), WidgetUtil.toPixels(3)
                ).apply { gravity = Gravity.CENTER }
            }
        }
        return template3!!
    }
    private fun getTemplate4(): WidgetTemplate4 {
        if (template4 == null) {
            template4 = WidgetTemplate4(context).also {
                it.scaleX = scale
                it.scaleY = scale
                addView(it)
                it.layoutParams = LayoutParams(
                    WidgetUtil.toPixels(2), WidgetUtil.toPixels(2)
                ).apply { gravity = Gravity.CENTER }
            }
        }
        return template4!!
    }
    private fun getTemplate5(): WidgetTemplate5 {
        if (template5 == null) {
            template5 = WidgetTemplate5(context).also {
                it.scaleX = scale
                it.scaleY = scale
                addView(it)
                it.layoutParams = LayoutParams(
                    WidgetUtil.toPixels(4), WidgetUtil.toPixels(2)
                ).apply { gravity = Gravity.CENTER }
            }
        }
        return template5!!
    }
    private fun getTemplate6(): WidgetTemplate6 {
        if (template6 == null) {
            template6 = WidgetTemplate6(context).also {
                it.scaleX = scale
                it.scaleY = scale
                addView(it)
                it.layoutParams = LayoutParams(
                    WidgetUtil.toPixels(4), WidgetUtil.toPixels(3)
                ).apply { gravity = Gravity.CENTER }
            }
        }
        return template6!!
    }
    private fun getTemplate7(): WidgetTemplate7 {
        if (template7 == null) {
            template7 = WidgetTemplate7(context).also {
                it.scaleX = scale
                it.scaleY = scale
                addView(it)
                it.layoutParams = LayoutParams(
                    WidgetUtil.toPixels(4), WidgetUtil.toPixels(2)
                ).apply { gravity = Gravity.CENTER }
            }
        }
        return template7!!
    }
    private fun getTemplate8(): WidgetTemplate8 {
        if (template8 == null) {
            template8 = WidgetTemplate8(context).also {
                it.scaleX = scale
                it.scaleY = scale
                addView(it)
                it.layoutParams = LayoutParams(
                    WidgetUtil.toPixels(4), WidgetUtil.toPixels(3)
                ).apply { gravity = Gravity.CENTER }
            }
        }
        return template8!!
    }

    /**
     * 为容器添加一个带阴影的背景，大小比模板略大
     */
    fun addShadowView(size: String, color: Int) {
        // The shadow is built only on the first call. Later calls do nothing, even if they pass a
        // different size or color.
        if (shadowDrawable == null) {
            val shadowView = View(context).also {
                it.scaleX = scale
                it.scaleY = scale
                // Index 0 puts the view before every template in drawing order, so templates added
                // earlier or later are drawn on top of it.
                addView(it, 0) // 置于最底层

                // The 20dp extra is added to the full width and height. Because the view is
                // centered, this leaves 10dp on each side, which equals the 10dp shadow radius set
                // below.
                val extra = SizeUtils.dp2px(20.0F)

                val (w, h) = when (size) {
                    "sm" -> WidgetUtil.toPixels(2) + extra to WidgetUtil.toPixels(2) + extra
                    "md" -> WidgetUtil.toPixels(4) + extra to WidgetUtil.toPixels(2) + extra
                    else -> WidgetUtil.toPixels(4) + extra to WidgetUtil.toPixels(3) + extra
                }
                it.layoutParams = LayoutParams(w, h).apply { gravity = Gravity.CENTER }
            }

            // 使用软件渲染
            shadowView.setLayerType(LAYER_TYPE_SOFTWARE, null)
            // Keeping the drawable in this field is also what marks the shadow as already created.
            shadowDrawable = ShadowShapeDrawable.Builder()
                .setShape(1)
                .setColor(color)
                .setShadowColor(Color.parseColor("#0D000000"))
                .setCornerRadius(SizeUtils.dp2px(16.0F).toFloat())
                .setShadowRadius(SizeUtils.dp2px(10.0F).toFloat())
                .setShadowDx(0f)
                .setShadowDy(0f)
                .build()
            ViewCompat.setBackground(shadowView, shadowDrawable)
        }
    }

    /**
     * 设置文字对齐
     */
    fun setTemplateAlpha(value: Int) {
        // Despite the name, this passes the value to a text gravity or alignment setter. It only
        // acts for templates 4, 5 and 6; other ids and a null bean are ignored.
        when(widgetBean?.templateId) {
            4 -> getTemplate4().setTextGravity(value)
            5 -> getTemplate5().setTextAlign(value)
            6 -> getTemplate6().setTextGravity(value)
        }
    }

    /**
     * 设置背景样式
     */
    fun setTemplateRotation(value: Int) {
        // Despite the name, this passes the value to the background option of templates 4, 5 and
        // 6.
        when(widgetBean?.templateId) {
            4 -> getTemplate4().setBackgroundOption(value)
            5 -> getTemplate5().setBackgroundOption(value)
            6 -> getTemplate6().applyBackgroundOption(value)
        }
    }

    /**
     * 设置背景透明度
     */
    fun setTemplateSize(value: Int) {
        // Despite the name, this forwards the value to setBackgroundAlpha, which all eight
        // templates have. If the template does not exist yet, the getter creates and adds it
        // first.
        when(widgetBean?.templateId) {
            1 -> getTemplate1().setBackgroundAlpha(value)
            2 -> getTemplate2().setBackgroundAlpha(value)
            3 -> getTemplate3().setBackgroundAlpha(value)
            4 -> getTemplate4().setBackgroundAlpha(value)
            5 -> getTemplate5().setBackgroundAlpha(value)
            6 -> getTemplate6().setBackgroundAlpha(value)
            7 -> getTemplate7().setBackgroundAlpha(value)
            8 -> getTemplate8().setBackgroundAlpha(value)
        }
    }

    /**
     * 设置文字颜色
     */
    fun setTemplateTranslationX(value: Int) {
        // Despite the name, this forwards a text color option, and only for templates 4, 5 and 6.
        when(widgetBean?.templateId) {
            4 -> getTemplate4().setTextColorOption(value)
            5 -> getTemplate5().setTextColorOption(value)
            6 -> getTemplate6().applyTextColorOption(value)
        }
    }

    /**
     * 刷新各元素的显示状态
     */
    fun releaseTemplates() {
        // Despite the name, this releases nothing. It asks the current template to update which of
        // its elements are visible, and templates 7 and 8 use a method with a different name for
        // this.
        when(widgetBean?.templateId) {
            1 -> getTemplate1().updateElementVisibility()
            2 -> getTemplate2().updateElementVisibility()
            3 -> getTemplate3().updateElementVisibility()
            4 -> getTemplate4().updateElementVisibility()
            5 -> getTemplate5().updateElementVisibility()
            6 -> getTemplate6().updateElementVisibility()
            7 -> getTemplate7().refreshIconVisibility()
            8 -> getTemplate8().refreshIconVisibility()
        }
    }

    /**
     * 设置不同的字体
     */
    fun setTemplateTranslationY(value: Int) {
        // Despite the name, this selects the font for the current template. Each of the eight
        // templates exposes it under its own method name.
        when(widgetBean?.templateId) {
            1 -> getTemplate1().applyFontStyle(value)
            2 -> getTemplate2().applyFontType(value)
            3 -> getTemplate3().applyFontType(value)
            4 -> getTemplate4().setFontFamily(value)
            5 -> getTemplate5().setFontOption(value)
            6 -> getTemplate6().setFontIndex(value)
            7 -> getTemplate7().applyFontFamily(value)
            8 -> getTemplate8().applyFontFamily(value)
        }
    }

    /**
     * 设置字体大小和内容最大行数
     */
    fun setTemplatePadding(value: Int) {
        // Templates 7 and 8 use a method whose name covers both font size and line count. The
        // others only have setFontSize.
        when(widgetBean?.templateId) {
            1 -> getTemplate1().setFontSize(value)
            2 -> getTemplate2().setFontSize(value)
            3 -> getTemplate3().setFontSize(value)
            4 -> getTemplate4().setFontSize(value)
            5 -> getTemplate5().setFontSize(value)
            6 -> getTemplate6().setFontSize(value)
            7 -> getTemplate7().applyFontSizeAndLines(value)
            8 -> getTemplate8().applyFontSizeAndLines(value)
        }
    }

    /**
     * 更换主题
     */
    fun setTemplateElevation(value: Int) {
        // Despite the name, this applies a theme. Templates 7 and 8 have no theme branch and
        // ignore the call.
        when(widgetBean?.templateId) {
            1 -> getTemplate1().setThemeColor(value)
            2 -> getTemplate2().applyTheme(value)
            3 -> getTemplate3().applyTheme(value)
            4 -> getTemplate4().setThemeOption(value)
            5 -> getTemplate5().setThemeOption(value)
            6 -> getTemplate6().applyThemeOption(value)
        }
    }

    /**
     * 改变引用内容的位置
     */
    fun setTemplateCorner(value: Int) {
        // Despite the name, this sets the position of the content, and only for templates 4, 5 and
        // 6.
        when(widgetBean?.templateId) {
            4 -> getTemplate4().setContainerGravity(value)
            5 -> getTemplate5().setContainerGravity(value)
            6 -> getTemplate6().setVerticalAlign(value)
        }
    }

    /**
     * 使用根据 size 计算出的尺寸
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super.onMeasure lets FrameLayout measure the children at their own layout params. The
        // override then replaces only this container's size, so the container is 0 by 0 until a
        // bean has been set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    fun getBitmap(): Bitmap? {
        // This returns null when no bean is set and for templates 7 and 8, so callers must handle
        // a null result.
        return when(widgetBean?.templateId) {
            1 -> getTemplate1().getBitmap()
            2 -> getTemplate2().bitmap
            3 -> getTemplate3().getBitmap()
            4 -> getTemplate4().getBitmap()
            5 -> getTemplate5().getBitmap()
            6 -> getTemplate6().getBitmap()
            else -> null
        }
    }

}
