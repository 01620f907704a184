/*
 * Holds a list of tags and derives their names and a comma-joined string from it; refreshTagNames
 * rebuilds both after tags changes.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

@Keep
class TagsBean {

    var tags: ArrayList<TagBean> = arrayListOf()
    var tagNames: ArrayList<String> = arrayListOf()
    var tagNameString: String = ""

    fun refreshTagNames() {
        tagNames.clear()
        tagNameString = ""
        for (item in tags) {
            tagNames.add(item.name ?: "")
            tagNameString = tagNames.joinToString(",")
        }
    }
}
