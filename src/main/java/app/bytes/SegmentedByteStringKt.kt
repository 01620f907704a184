/*
 * Binary search over a sorted slice of an int array, used to find which segment of an okio
 * SegmentedByteString holds a byte position by searching the first segments.size entries of its
 * directory.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_RECEIVER_TYPE")

package app.bytes

import okio.SegmentedByteString

fun IntArray.binarySearchInts(
        value: Int,
        fromIndex: Int,
        toIndex: Int
): Int {
    var low = fromIndex
    var high = toIndex - 1
    var i: Int

    while (low <= high) {
        i = (low + high).ushr(1)

        when {
            this[i] < value -> low = i + 1
            this[i] > value -> high = i - 1
            else -> return i
        }
    }

    return -(low + 1)
}

fun SegmentedByteString.segmentIndex(
        pos: Int
): Int {
    // A miss returns -(low + 1), which inv() turns back into low, the first entry greater than pos
    // + 1. With directory [3, 7]: pos 2 finds 3 at index 0, giving segment 0, and pos 3 misses 4
    // with low 1, giving segment 1.
    val i = directory.binarySearchInts(pos + 1, 0, segments.size)
    return when {
        i < 0 -> i.inv()
        else -> i
    }
}
