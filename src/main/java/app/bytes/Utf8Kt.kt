package app.bytes

import okio.Buffer
import okio.ByteString

val hexDigitChars =
    charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

/**
 * Maps a code point index into this UTF-8 data to the matching UTF-16 char index. Returns -1 if a
 * control character (other than '\n' and '\r'), the replacement character or a malformed sequence
 * comes before that index.
 */
fun ByteArray.utf8ToUtf16Index(utf8Index: Int): Int {
    // Example: a 4-byte sequence followed by 'a' maps index 1 to 2, because the first code point
    // takes two UTF-16 chars.
    val utf8Bytes = this
    var utf8 = utf8Index
    var utf16 = 0
    val limit = utf8Bytes.size
    var pos = 0

    // Each loop iteration consumes either a 1-, 2-, 3-, or 4-byte UTF-8 sequence.
    byteLoop@ while (pos < limit) {
        val b0 = utf8Bytes[pos].toInt()

        if (b0 >= 0) { // 1-byte UTF-8 sequence.

            // Post-decrement, so the test sees the count before it drops and returns once
            // utf8Index code points have been passed.
            if (utf8-- == 0) return utf16
            // Checked after the index test, so a control character at the target index itself
            // still maps.
            if (invalidControlCodes.contains(b0)) return -1

            utf16 += when {
                b0 < 0x10000 -> 1 // BMP code point.
                else -> 2 // Non-BMP code point.
            }
            pos++

            // If we've still got input remaining, process as many 1-byte sequences as possible.
            while (pos < limit && utf8Bytes[pos] >= 0) {
                val c = utf8Bytes[pos].toInt()

                if (utf8-- == 0) return utf16
                if (invalidControlCodes.contains(c)) return -1

                utf16 += when {
                    c < 0x10000 -> 1 // BMP code point.
                    else -> 2 // Non-BMP code point.
                }
                pos++
            }

            continue@byteLoop
        }

        when {
            // b0 is sign-extended, so 110xxxxx lead bytes shift to -2; e.g. 0xC3 is -61, and -61
            // shr 5 is -2.
            b0 shr 5 == -2 -> { // 2-byte UTF-8 sequence.
                if (limit <= pos + 1) {
                    // UTF8-EOF
                    return when (utf8) {
                        0 -> utf16
                        else -> -1
                    }
                }

                val b1 = utf8Bytes[pos + 1]
                // The 0xf80 cancels sign-extension and marker bits together: C3 A9 gives 0xE9.
                val codePoint = b1.toInt() xor 0xf80 xor (b0 shl 6)
                // A bad sequence only fails lookups past it; an index pointing at the sequence
                // itself still returns utf16.
                if (!b1.isUtf8Continuation() ||
                    codePoint < 0x80 // Reject overlong encoding.
                ) {
                    // Malformed sequence.
                    if (utf8 == 0) return utf16
                    return -1
                }

                if (utf8-- == 0) return utf16
                if (invalidControlCodes.contains(codePoint)) return -1
                utf16++ // BMP code point.
                pos += 2
            }

            b0 shr 4 == -2 -> { // 3-byte UTF-8 sequence.
                if (limit <= pos + 2) {
                    // UTF8-EOF
                    return when (utf8) {
                        0 -> utf16
                        else -> -1
                    }
                }

                val b1 = utf8Bytes[pos + 1]
                val b2 = utf8Bytes[pos + 2]
                // One combined mask strips the marker and sign bits of all three bytes.
                val codePoint =
                    b2.toInt() xor 0xfffe1f80.toInt() xor (b1.toInt() shl 6) xor (b0 shl 12)
                if (!b1.isUtf8Continuation() ||
                    !b2.isUtf8Continuation() ||
                    codePoint < 0x800 || // Reject overlong encoding.
                    codePoint in 0xd800..0xdfff // Reject partial surrogates.
                ) {
                    // Malformed sequence.
                    if (utf8 == 0) return utf16
                    return -1
                }

                if (utf8-- == 0) return utf16
                if (invalidControlCodes.contains(codePoint)) return -1
                utf16++ // BMP code point.
                pos += 3
            }

            b0 shr 3 == -2 -> { // 4-byte UTF-8 sequence.
                if (limit <= pos + 3) {
                    // UTF8-EOF
                    return when (utf8) {
                        0 -> utf16
                        else -> -1
                    }
                }

                val b1 = utf8Bytes[pos + 1]
                val b2 = utf8Bytes[pos + 2]
                val b3 = utf8Bytes[pos + 3]
                val codePoint = b3.toInt() xor 0x381f80 xor (b2.toInt() shl 6) xor
                    (b1.toInt() shl 12) xor (b0 shl 18)
                if (!b1.isUtf8Continuation() ||
                    !b2.isUtf8Continuation() ||
                    !b3.isUtf8Continuation() ||
                    codePoint > 0x10ffff || // Reject code points past the Unicode range.
                    codePoint in 0xd800..0xdfff || // Reject partial surrogates.
                    codePoint < 0x10000 // Reject overlong encoding.
                ) {
                    // Malformed sequence.
                    if (utf8 == 0) return utf16
                    return -1
                }

                if (utf8-- == 0) return utf16
                if (invalidControlCodes.contains(codePoint)) return -1
                // Code points above U+FFFF take a surrogate pair.
                utf16 += 2 // Non-BMP code point.
                pos += 4
            }

            else -> { // Unexpected continuation byte or invalid leading byte.
                // Stray continuation bytes and invalid lead bytes end the scan like any malformed
                // sequence.
                if (utf8 == 0) return utf16
                return -1
            }
        }
    }

    // An index at or past the end yields the full UTF-16 length.
    return utf16
}

fun ByteString.commonWrite(buffer: Buffer, offset: Int, byteCount: Int) {
    buffer.write(this, offset, byteCount)
}

/**
 * Accepts either case, though hexDigitChars holds only lowercase; anything else throws.
 */
fun decodeHexDigit(c: Char): Int {
    return when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> throw IllegalArgumentException("Unexpected hex digit: $c")
    }
}

private fun Byte.isUtf8Continuation(): Boolean {
    // Continuation bytes have the form 10xxxxxx.
    return toInt() and 0xc0 == 0x80
}

// ISO control characters other than '\n' and '\r', plus the replacement character.
private val invalidControlCodes =
    (31 downTo 0).toList().toIntArray().toHashSet() + (159 downTo 127).toList()
        .toIntArray()
        .toHashSet() + 65533 - 10 - 13
