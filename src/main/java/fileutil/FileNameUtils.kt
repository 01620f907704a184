/*
 * Delegates to Kotlin's File.extension, which reads only the last path element.
 */
package fileutil

import java.io.File

object FileNameUtils {

    /**
     * The text after the last dot of the file name, or "" when the name has none.
     */
    fun getExtension(file: File): String {
        return file.extension
    }
}
