/*
 * Tracks when ad views scrolled inside a container become visible, and records ad shows and clicks
 * in the local repository. checkExposure walks down from a child view. Each ADImageView found
 * calls loadAd once it passes isViewVisible against the container, and each ADContainerLayout
 * calls reportAdShow. Other ViewGroups are searched recursively, and all remaining views are
 * ignored. isUploadAllowed throttles work per unit id through a timestamp map in the companion
 * object, which every caller in the process shares. onAdShown and onAdClicked hand the repository
 * write to the RxJava io scheduler.
 */
package tech.quamerel.judourili.util

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import io.reactivex.schedulers.Schedulers
import app.repository.LocalRepository
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.ui.base.ADContainerLayout
import tech.quamerel.judourili.ui.base.ADImageView

/**
 * The singleton from getInstance builds this class with BaseApplication's appDBHelper.
 */
class ADUploadUtil(mAppDBHelper: LocalRepository) {
    companion object {
        /**
         * 实例
         */
        @get:JvmName("lazyInstance")
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ADUploadUtil(BaseApplication.instance.appDBHelper)
        }

        /**
         * Maps a unit id to the time in epoch seconds when isUploadAllowed last returned true for
         * it.
         */
        private val idsHashMap = hashMapOf<String, Long>()

        private fun isViewVisible(view: View, parentView: ViewGroup): Boolean {
            if (view.visibility == View.GONE || view.visibility == View.INVISIBLE) {
                return false
            }
            // Views or containers with zero height never count as visible.
            if (view.height == 0) {
                return false
            }
            if (parentView.height == 0) {
                return false
            }
            //计算相对于父布局的坐标
            val rect = Rect(view.left, view.top, view.right, view.bottom)
            val parentRect =
                Rect(parentView.left, parentView.top, parentView.right, parentView.bottom)
            // Shifts the view's parent-relative bounds by the offset between the parent's and the
            // container's on-screen positions. The cast requires the view's parent to be a View.
            val finalRect = toContainerRect(rect, view.parent as View, parentView)
            // The view must overlap the container horizontally; touching edges do not count.
            if (finalRect.right > parentRect.left && finalRect.left < parentRect.right) {
                if (finalRect.top >= parentRect.top && finalRect.bottom <= parentRect.bottom) {
                    return true
                }
                // A view cut at the top still counts if at least half its height lies below the
                // container top. For example, with a height of 200, a container top of 100 and a
                // view spanning 0 to 250, 250 - 100 = 150 >= 100, so it is visible.
                if (finalRect.top < parentRect.top && finalRect.bottom - parentRect.top >= view.height / 2) {
                    return true
                }
                if (finalRect.bottom > parentRect.bottom && parentRect.bottom - finalRect.top >= view.height / 2) {
                    return true
                }
                // Also covers a view taller than the container that spans its whole height.
                if (finalRect.top <= parentRect.top && finalRect.bottom >= parentRect.bottom) {
                    return true
                }
            }
            return false
        }

        private fun toContainerRect(rect: Rect, parentView: View, containerView: View): Rect {
            val parentLoc = IntArray(2)
            val containerLoc = IntArray(2)
            parentView.getLocationOnScreen(parentLoc)
            containerView.getLocationOnScreen(containerLoc)

            val left = parentLoc[0] - containerLoc[0]
            val top = parentLoc[1] - containerLoc[1]

            return Rect(
                rect.left + left, rect.top + top,
                rect.right + left, rect.bottom + top
            )
        }

        // 递归查找广告视图，可见时触发对应处理
        private fun checkADViews(childView: View, parentView: ViewGroup) {
            if (childView is ADImageView) {
                if (isViewVisible(childView, parentView)) {
                    childView.loadAd()
                }
            } else if (childView is ADContainerLayout) {
                if (isViewVisible(childView, parentView)) {
                    childView.reportAdShow()
                }
            } else if (childView is ViewGroup) {
                // Only plain ViewGroups are descended into. The children of an ad view or ad
                // container are not searched.
                for (index in 0 until childView.childCount) {
                    val subview = childView.getChildAt(index)
                    checkADViews(subview, parentView)
                }
            }
        }

        fun checkExposure(childView: View, containerView: ViewGroup) {
            checkADViews(childView, containerView)
        }

        fun isUploadAllowed(unitId: String?): Boolean {
            if (unitId.isNullOrEmpty()) {
                return false
            }
            // Works in whole seconds.
            val currentTime = System.currentTimeMillis() / 1000
            if (idsHashMap.keys.contains(unitId)) {
                val oldUploadTime = idsHashMap[unitId]!!
                // A repeat within 10 seconds is refused. The stored time only moves forward on an
                // allowed call, so refused calls do not extend the window. For example, allowed at
                // 1000, then 1010 is refused and 1011 is allowed and stored.
                if (currentTime - oldUploadTime <= 10) {
                    return false
                }
                // The map is cleared only on this repeat-id path once it holds more than 100 ids,
                // which forgets every throttle window. New ids are added without this check.
                if (idsHashMap.keys.size > 100) {
                    idsHashMap.clear()
                }
                idsHashMap[unitId] = currentTime
            } else {
                idsHashMap[unitId] = currentTime
            }
            return true
        }

        fun getInstance(): ADUploadUtil {
            return instance
        }
    }

    private val appDBHelper: LocalRepository
    private val gson = Gson()

    init {
        appDBHelper = mAppDBHelper
    }

    fun onAdClicked(adBean: ADBean?) {
        // A null bean returns from the task without touching the repository. Clicks pass 0, 1 to
        // countAd, while shows pass 1, 0.
        Schedulers.io().scheduleDirect { appDBHelper.countAd(adBean ?: return@scheduleDirect, 0, 1) }
    }

    fun onAdShown(adBean: ADBean?) {
        Schedulers.io().scheduleDirect { appDBHelper.countAd(adBean ?: return@scheduleDirect, 1, 0) }
    }

    fun onResume() {

    }

    fun onPause() {

    }
}
