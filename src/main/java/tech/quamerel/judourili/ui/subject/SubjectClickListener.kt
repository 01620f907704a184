/*
 * Declares the callback that a subject list row uses to report which subject was tapped.
 */
package tech.quamerel.judourili.ui.subject

import tech.quamerel.judourili.model.SubjectBean

interface SubjectClickListener {
    fun onSubjectClicked(subject: SubjectBean?)
}
