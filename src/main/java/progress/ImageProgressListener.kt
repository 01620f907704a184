/*
 * Implemented by whoever registers through ImageLoadStatus.addProgressListener.
 */
package progress

interface ImageProgressListener {
    /**
     * Percent of the response body read so far, 0 to 100.
     */
    fun onProgress(progress: Int)
}
