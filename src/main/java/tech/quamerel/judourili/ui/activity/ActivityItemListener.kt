/*
 * Defines the callbacks that activity list items use to report a tap on the user, reference,
 * author, post, diary, sentence, poem, status or buzzword they show, and to request a retry. Every
 * argument is nullable, so implementers must handle null.
 */
package tech.quamerel.judourili.ui.activity

import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.DiaryBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.StatusBean
import tech.quamerel.judourili.model.UserBean

interface ActivityItemListener {

    fun onUserClicked(user: UserBean?)

    fun onRetry()

    fun onReferenceClicked(reference: ReferenceBean?)

    fun onAuthorClicked(author: AuthorBean?)

    fun onPostClicked(post: PostBean?)

    fun onDiaryClicked(diary: DiaryBean?)

    fun onSentenceClicked(sentence: SentenceBean?)

    fun onPoemClicked(poem: PoemBean?)

    fun onStatusClicked(status: StatusBean?)

    fun onBuzzwordClicked(buzzword: BuzzwordBean?)

}
