/*
 * Counts calls while the persisted newbie flag is on and switches the flag off once the stored
 * counter reaches 300.
 */
package tech.quamerel.judourili.util

/**
 * 新用户状态计数助手类
 */
class VipCountdownHelper {

    companion object {

        /**
         * 读取新用户标记，标记为true时递增计数器，计数达到300后关闭标记
         *
         * @return 调用前的新用户标记
         */
        fun consumeVipTrial(): Boolean {
            var isTrialActive = false
            SPUtil.getInstance().let { sp ->
                isTrialActive = sp.isNewbie
                if (isTrialActive) {
                    val count = sp.newbieCount
                    sp.newbieCount = count + 1
                    // The check uses the count read before the increment, so starting from 0 the
                    // method returns true for 301 calls.
                    if (count >= 300) {
                        sp.isNewbie = false
                    }
                }
            }
            return isTrialActive
        }
    }
}
