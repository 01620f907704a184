/*
 * Shows a contributor's avatar as a center-cropped image with rounded corners, loaded through
 * Glide. setContributor ignores a repeat call with an equal bean. Otherwise it loads the avatar's
 * thumbnail URL, with the default avatar as preview and error image, or loads the default avatar
 * alone when no avatar is set.
 */
package tech.quamerel.judourili.ui.sentence

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ContributorBean
import tech.quamerel.judourili.util.ImageSaveUtils

class SentenceDetailContributorView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs, 0) {

    private val avatarView: ImageView
    private var contributor: ContributorBean? = null

    init {
        // Inflating with this as the parent attaches the contributor layout to the view, so the
        // avatar can be looked up inside it.
        val view = inflate(context, R.layout.layout_sentence_detail_contributor, this)
        avatarView = view.findViewById(R.id.iv_sentence_detail_contributor)
    }

    fun setContributor(contributorBean: ContributorBean) {
        if (this.contributor == contributorBean) {
            return
        }
        this.contributor = contributorBean

        // Both requests share these transforms, so the 30dp corner radius is applied after the
        // image is cropped to fill the view.
        val cornerRadius = SizeUtils.dp2px(30f)
        val requestOptions = RequestOptions().transform(
            CenterCrop(),
            RoundedCorners(cornerRadius)
        )
        val icon = contributor?.user?.avatar
        if (!icon.isNullOrEmpty()) {
            val thumbnailUrl =
                ImageSaveUtils.getThumbnailUrl(icon, 4)
            // This request loads the bundled default avatar as the thumbnail, which is shown until
            // the remote thumbnail arrives.
            val requestBuilder = Glide.with(avatarView.context)
                .load(R.drawable.ic_default_avatar)
                .apply(requestOptions)
            Glide.with(avatarView)
                .load(thumbnailUrl)
                .placeholder(R.drawable.img_head_placeholder)
                .error(R.drawable.ic_default_avatar)
                .apply(requestOptions)
                .thumbnail(requestBuilder)
                .into(avatarView)
        } else {
            Glide.with(avatarView)
                .load(R.drawable.ic_default_avatar)
                .apply(requestOptions)
                .into(avatarView)
        }
    }
}
