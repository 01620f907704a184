/*
 * Describes one row of a member screen, where type takes one of the MEMBER_DATA values and
 * defaults to 0, the header.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

@Keep
class MemberBean(val type: Int = 0) {
    companion object {
        const val MEMBER_DATA_HEADER = 0
        const val MEMBER_DATA_RIGHTS = 1
        const val MEMBER_DATA_COMMENTS = 2
        const val MEMBER_DATA_AGREEMENT = 3
    }

    var memberType: Int = 0
    var memberProducts: List<ProductBean>? = null
    var memberComments: List<MemberCommentBean>? = null
}
