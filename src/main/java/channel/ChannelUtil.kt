/*
 * Reads the app's manifest meta-data.
 */
package channel

import android.content.Context
import android.content.pm.PackageManager

object ChannelUtil {

    /**
     * The distribution channel from the manifest meta-data UMENG_CHANNEL, or null when the
     * manifest declares none.
     */
    fun getChannel(context: Context): String? {
        // metaData is null when no meta-data is declared, hence the ?. call; a missing key also
        // gives null.
        return context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("UMENG_CHANNEL")
    }
}
