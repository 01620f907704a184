/*
 * Decides whether various one-off prompts should appear, combining session checks from
 * UserSessionUtil with flags and timestamps persisted through SPUtil. All times are epoch seconds.
 * Several checks are not pure: a true result also writes the flag or timestamp that suppresses the
 * next one, so each call counts as a showing. The isReviewShown flag lives only in memory and
 * starts false in each process.
 */
package tech.quamerel.judourili.util

/**
 * 弹窗提示状态管理类
 *
 * 判断各类提示的显示条件并记录显示状态
 */
class ReviewPromptState {

    companion object {

        private var isReviewShown = false

        fun isReviewShownState(): Boolean {
            return isReviewShown
        }

        /**
         * 记录当前时间为上次显示时间，并清除当前版本标记
         */
        fun reset() {
            SPUtil.getInstance().let { sp ->
                sp.currentVersionMarkLastShowTime = System.currentTimeMillis() / 1000
                sp.isCurrentVersionMarked = false
            }
        }

        /**
         * 设置显示状态
         *
         * @param hasPrompted 是否已提示过
         */
        fun setReviewState(hasPrompted: Boolean) {
            isReviewShown = hasPrompted
        }

        fun shouldShowReviewPrompt(): Boolean {
            return !UserSessionUtil.isBanned()
        }

        /**
         * 版本更新后首次调用返回true，此后满5天再返回一次true
         */
        fun isBindRequired(): Boolean {
            // 未登录不提示
            if (!UserSessionUtil.isSessionValid()) {
                return false
            }

            if (UserSessionUtil.isBanned()) {
                return false
            }

            val currentTime = System.currentTimeMillis() / 1000

            // 版本变化后重置记录的时间
            SPUtil.getInstance().let { sp ->
                if (sp.phoneBindPopVersionCode != AppUtils.getVersionCode()) {
                    sp.phoneBindPopVersionCode = AppUtils.getVersionCode()
                    sp.phoneBindPopFirstTime = currentTime
                    sp.phoneBindPopLastTime = currentTime
                    return true
                }
            }

            // 首次提示后需等待5天，之后只再提示一次
            SPUtil.getInstance().let { sp ->
                if (sp.phoneBindPopFirstTime != sp.phoneBindPopLastTime) {
                    return false
                }
                if (currentTime - sp.phoneBindPopFirstTime < 5 * 24 * 60 * 60) {
                    return false
                }
                sp.phoneBindPopLastTime = currentTime
                return true
            }
        }

        /**
         * 收藏数不少于10且冷却期已过时触发，只触发一次
         *
         * @return true表示应显示提示
         */
        fun shouldShowReviewOnLaunch(): Boolean {
            // 已触发过则不再触发
            if (SPUtil.getInstance().isMoreThan10FavouritesMarkViewTriggered) {
                return false
            }

            // The && short-circuits, so the cooldown check, which records a timestamp on its first
            // run, is reached only when there are at least 10 favourites.
            if (UserSessionUtil.getFavouritesCount() >= 10 && isReviewCooldownOver()) {
                SPUtil.getInstance().isMoreThan10FavouritesMarkViewTriggered = true
                return true
            }

            return false
        }

        /**
         * 检查距上次记录的时间是否已超过3天
         *
         * 首次调用只记录时间
         */
        fun isReviewCooldownOver(): Boolean {
            if (SPUtil.getInstance().isMarkPopViewIgnored) {
                return false
            }

            if (SPUtil.getInstance().isCurrentVersionMarked) {
                return false
            }

            val currentTime = System.currentTimeMillis() / 1000
            val lastTime = SPUtil.getInstance().currentVersionMarkLastShowTime

            // A zero timestamp means nothing has been recorded yet, so this call only starts the
            // clock and returns false. The gap must be strictly greater than 259200 seconds, so
            // exactly three days still gives false. reset() sets the timestamp to now, which
            // restarts the wait.
            if (lastTime == 0L) {
                // 首次调用，记录当前时间
                SPUtil.getInstance().currentVersionMarkLastShowTime = currentTime
            } else if (currentTime - lastTime > 3 * 24 * 60 * 60) {
                // 距离上次记录超过3天
                SPUtil.getInstance().currentVersionMarkLastShowTime = currentTime
                return true
            }

            return false
        }

        /**
         * 首次调用时标记已显示并返回true，之后返回false
         */
        fun markReviewDialogShown(): Boolean {
            return if (!SPUtil.getInstance().isSentenceTipsShowed) {
                SPUtil.getInstance().isSentenceTipsShowed = true
                true
            } else {
                false
            }
        }

        /**
         * 检查到期时间是否已过
         *
         * @return true表示已登录、已到期且未显示过提示
         */
        fun isTrialExpired(): Boolean {
            // 已显示过则不再显示
            if (SPUtil.getInstance().isVipExpiredPopShowed) {
                return false
            }

            // 未登录则不显示
            if (!UserSessionUtil.isSessionValid()) {
                return false
            }

            if (UserSessionUtil.isBindPhone()) {
                return false
            }

            // 已到期则显示
            val expireTime = UserSessionUtil.getMemberExpireTime()
            // An expiry of zero means none is stored. This method never sets
            // isVipExpiredPopShowed, so it keeps returning true until that flag is set.
            return expireTime != 0L && expireTime < System.currentTimeMillis() / 1000
        }
    }
}
