/*
 * Copies a List into a typed list; returns null for non-lists and throws on a mismatched or null
 * element, through cast and !!.
 */
package tech.quamerel.judourili.util

class ListUtil {

    companion object {
        fun <T> castToList(obj: Any, clazz: Class<T>): List<T>? {
            val result: MutableList<T> = mutableListOf()
            if (obj is List<*>) {
                for (o in obj) {
                    result.add(clazz.cast(o)!!)
                }
                return result
            }

            return null
        }
    }
}
