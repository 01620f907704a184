/*
 * Shows a dimmed dialog holding a three-column grid of up to nine picture thumbnails, and reports
 * the tapped picture or a cancel to an optional listener. onCreate sizes the content area from the
 * screen width, then places each thumbnail inside a FrameLayout using absolute margins and loads
 * it with Glide. A tap reports the picture and dismisses the dialog, while a cancel triggers
 * onCancelled instead.
 */
package tech.quamerel.judourili.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import kotlin.math.min
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

/**
 * 自定义网络分享图片选择
 */
class SharePicsPickDialog(context: Context, private val pictures: List<PictureBean>) : Dialog(context, R.style.Dialog) {

    private var listener: PicsPickListener? = null

    fun setListener(listener: PicsPickListener) : SharePicsPickDialog {
        this.listener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_share_pics_pick_dialog)
        val contentLayout: FrameLayout = findViewById(R.id.fl_share_pic_pick_content)
        // Pictures beyond the ninth are ignored, and an empty list yields an empty grid.
        val picNum = min(9, pictures.size)
        val screenMargin = SizeUtils.dp2px(20f)
        val spaceMargin = SizeUtils.dp2px(10f)
        val titleHeight = SizeUtils.dp2px(47f)
        val bottomMargin = SizeUtils.dp2px(20f)
        // Worked example at density 3 on a 1080 px screen: contentWidth is 852, imgContentWidth is
        // 732, imgSize is (732 - 60) / 3 = 224, and contentHeight is 224 * 3 + 141 + 60 + 60 =
        // 933.
        val contentWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(36f + 40f)
        val imgContentWidth = contentWidth - screenMargin * 2
        val imgSize = (imgContentWidth - spaceMargin * 2) / 3
        val contentHeight = imgSize * 3 + titleHeight + spaceMargin * 2 + bottomMargin
        // The height always fits three full rows, even when fewer than nine pictures leave some
        // cells blank.
        contentLayout.layoutParams.height = contentHeight
        val canLoadPic = NetworkUtils2.isNetworkAvailable(context)
        // Thumbnails are added only when NetworkUtils2.isNetworkAvailable returns true; otherwise
        // the grid stays empty at full height.
        if (canLoadPic) {
            for (i in 0 until picNum) {
                // Cells fill row by row. With the numbers above, index 4 lands at row 1, column 1,
                // with a left margin of 60 + 254 = 314 and a top margin of 141 + 254 = 395.
                val row = i / 3
                val col = i % 3
                val picture = pictures[i]
                val imgView = ImageView(context)
                imgView.scaleType = ImageView.ScaleType.CENTER_CROP
                contentLayout.addView(imgView)
                val imgLayoutParams = FrameLayout.LayoutParams(imgSize, imgSize)
                imgLayoutParams.leftMargin = screenMargin + col * (imgSize + spaceMargin)
                imgLayoutParams.topMargin = titleHeight + row * (imgSize + spaceMargin)
                imgView.layoutParams = imgLayoutParams
                // picture is captured per iteration, so each thumbnail reports its own item.
                ViewClickHelper.setOnClick(imgView) {
                    listener?.onPictureSelected(picture)
                    dismiss()
                }
                // The same placeholder image is shown both while loading and when the load fails.
                Glide.with(context).load(ImageSaveUtils.getThumbnailUrl(picture.url, 3)).placeholder(R.drawable.img_head_placeholder).error(R.drawable.img_head_placeholder).into(imgView)
            }
        }
        // This runs only on cancel, so a selection that calls dismiss does not also report
        // onCancelled.
        setOnCancelListener {
            listener?.onCancelled()
        }
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.attributes = window?.attributes?.apply {
            dimAmount = 0.7f
        }
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }

    interface PicsPickListener {
        fun onPictureSelected(pictureBean: PictureBean) {

        }

        fun onCancelled() {

        }
    }
}
