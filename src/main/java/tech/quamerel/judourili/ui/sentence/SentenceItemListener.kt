/*
 * Defines the callbacks a sentence list item uses to report taps on its more control, pictures,
 * author, tag and reference; most data arguments are nullable, so receivers must handle absent
 * beans.
 */
package tech.quamerel.judourili.ui.sentence

import android.widget.ImageView
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.TagBean

interface SentenceItemListener {

    fun onClickMore()

    fun onPicturesClick(picBeans: List<PictureBean>?, pics: List<String>, view: ImageView)

    fun onAuthorClick(bean: AuthorBean?)

    fun onTagClick(tag: TagBean?)

    fun onReferenceClick(refBean: ReferenceBean?)
}
