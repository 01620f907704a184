/*
 * All fields start null, so any field that a kind of draft never sets reads back as null.
 */
package drafts

/**
 * Unsent input of an add screen, kept as JSON in SPUtil. Diary and status drafts use content,
 * imageUrl and isPrivate; sentence drafts add the chosen author and reference.
 */
class DiaryDraft {
    var content: String? = null
    var imageUrl: String? = null
    var isPrivate: Boolean? = null
    var authorId: Long? = null
    var authorName: String? = null
    var referenceId: Long? = null
    var referenceName: String? = null
}
