/*
 * Carries the result of a Glide bitmap load back to WidgetEditActivity. A failure shows a toast
 * and dismisses the progress dialog, while a loaded bitmap is converted for the widget's size and
 * passed to saveWidget. The activity and bean are held weakly, so the pending load keeps neither
 * of them alive.
 */
package tech.quamerel.judourili.ui.widget

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.lang.ref.WeakReference
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.util.WidgetUtil

class ImageSaveTarget(private val activityRef: WeakReference<WidgetEditActivity>, private val beanRef: WeakReference<WidgetBean>) : CustomTarget<Bitmap>() {

    override fun onLoadFailed(errorDrawable: Drawable?) {
        ToastUtils.showShort(R.string.widget_image_save_failed)
        activityRef.get()?.dismissProgress()
    }

    override fun onLoadCleared(placeholder: Drawable?) {

    }

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // If either reference was collected, only the progress dialog is closed and nothing is
        // saved.
        if (activityRef.get() == null || beanRef.get() == null) {
            activityRef.get()?.dismissProgress()
            return
        }
        // A bean with no size falls back to "lg".
        val bitmap = WidgetUtil.toWidgetBitmap(resource, beanRef.get()!!.size ?: "lg")
        activityRef.get()?.dismissProgress()
        activityRef.get()?.saveWidget(bitmap)
    }
}
