/*
 * Keeps a list of contributors and builds ids from their user uids.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

/**
 * 贡献的用户列表实体类
 */
@Keep
class ContributorsBean {

    var ids: String? = null
    var contributors = arrayListOf<ContributorBean>()

    /**
     * Joins uids with no separator and skips null users or uids, so uids 12 and 3 give "123".
     */
    fun getIDs() {
        ids = ""
        for (contributor in contributors) {
            ids += contributor.user?.uid?.toString() ?: ""
        }
    }
}
