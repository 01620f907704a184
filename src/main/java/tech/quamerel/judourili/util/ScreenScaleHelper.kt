/*
 * Maps the screen's height-to-width ratio from GlobalData to one of three scale factors.
 */
package tech.quamerel.judourili.util

import tech.quamerel.judourili.global.GlobalData

/**
 * 屏幕缩放系数助手类
 *
 * 根据屏幕高宽比计算缩放因子
 */
class ScreenScaleHelper {

    companion object {

        /**
         * 根据屏幕高宽比获取缩放因子
         *
         * @return float 缩放因子，范围 1.3 - 1.72
         */
        val screenScale: Float
            get() {
                val instance = GlobalData.getInstanceLazy()
                val ratio = instance.screenHeight.toFloat() / instance.screenWidth.toFloat()
                // A ratio below 1.7 gives 1.3, one from 1.7 up to 2.0 gives 1.4, and anything
                // higher gives 1.72; for example, 1920/1080 ≈ 1.78 gives 1.4.
                return when {
                    ratio >= 1.7f && ratio < 2.0f -> 1.4f
                    ratio < 1.7f -> 1.3f
                    else -> 1.72f
                }
            }
    }
}
