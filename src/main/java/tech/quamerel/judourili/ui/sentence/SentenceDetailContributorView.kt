package tech.quamerel.judourili.ui.sentence

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.s_2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.i_2
import com.bumptech.glide.request.RequestOptions
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ContributorBean
import tech.quamerel.judourili.util.ImageSaveUtils

/**
 * The AttributeSet parameter is non-null, so this view is created from layout XML.
 */
class SentenceDetailContributorView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs, 0) {

    private val avatarView: ImageView
    private var contributor: ContributorBean? = null

    init {
        val view = inflate(context, R.layout.layout_sentence_detail_contributor, this)
        avatarView = view.findViewById(R.id.iv_sentence_detail_contributor)
    }

    fun setContributor(contributorBean: ContributorBean) {
        // An equal contributor skips the reload, so the current avatar stays.
        if (this.contributor == contributorBean) {
            return
        }
        this.contributor = contributorBean

        val cornerRadius = s_2.a(30f)
        // The same options are applied in every branch, so the fallback avatar gets the same
        // corner shape as the loaded one.
        val requestOptions = RequestOptions().i0(
            i_2(),
            RoundedCorners(cornerRadius)
        )
        val icon = contributor?.user?.avatar
        // A null or empty avatar URL goes straight to the default avatar without a network
        // request.
        if (!icon.isNullOrEmpty()) {
            val thumbnailUrl =
                ImageSaveUtils.getThumbnailUrl(icon, 4)
            // A default-avatar request is built with the same options and then handed to the
            // thumbnail load below.
            val requestBuilder = Glide.with(avatarView.context)
                .load(R.drawable.ic_default_avatar)
                .apply(requestOptions)
            Glide.with(avatarView)
                .load(thumbnailUrl)
                .T(R.drawable.img_head_placeholder)
                .g(R.drawable.ic_default_avatar)
                .apply(requestOptions)
                .F0(requestBuilder)
                .into(avatarView)
        } else {
            Glide.with(avatarView)
                .load(R.drawable.ic_default_avatar)
                .apply(requestOptions)
                .into(avatarView)
        }
    }
}
