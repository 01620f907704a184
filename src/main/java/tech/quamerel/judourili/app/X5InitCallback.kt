/*
 * Callback for QbSdk.initX5Environment that only logs whether view init succeeded and ignores core
 * init completion.
 */
package tech.quamerel.judourili.app

import android.util.Log
import com.tencent.smtt.sdk.QbSdk

class X5InitCallback : QbSdk.PreInitCallback {
    override fun onViewInitFinished(success: Boolean) {
        // x5内核初始化完成回调
        Log.d("app", " onViewInitFinished is " + success)
    }

    override fun onCoreInitFinished() {
    }
}
