/*
 * Lazily creates one process-wide holder for a nullable ConfigBean, set and read by callers;
 * isEnabled returns true unconditionally.
 */
package tech.quamerel.judourili.util

import tech.quamerel.judourili.model.ConfigBean

class ConfigUtil {
    /**
     * 配置项
     */
    var config: ConfigBean? = null

    companion object {
        /**
         * 实例
         */
        val instanceLazy by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ConfigUtil()
        }

        fun isEnabled() = true

        fun getInstance(): ConfigUtil {
            return instanceLazy
        }
    }
}
