/*
 * Routes a tapped task id to its action and reports completed tasks to the server.
 * handleTaskAction ignores a null or 0 id and sends users without a valid session to login. It
 * then either opens a screen through JumpRouter or calls handleTask on the lazily created,
 * synchronized singleton. handleTask posts the id through cardApi.task. On success, TaskCallback
 * toasts any server message and posts TASK_HANDLE_SUCCESS_MSG on the default EventBus; failures
 * are dropped.
 */
package tech.quamerel.judourili.util

import android.app.Activity
import tech.quamerel.judourili.event.MessageEvent
import com.blankj.utilcode.util.ToastUtils
import kotlin.LazyThreadSafetyMode
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.network.JsonCacheHelper

class TaskUtil {

    companion object {

        @get:JvmName("lazyInstance")
        private val instance: TaskUtil by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            TaskUtil()
        }

        fun getInstance(): TaskUtil = instance

        fun handleTaskAction(activity: Activity, taskId: Int?) {
            taskId?.let {
                // This return sits inside the inline let, so it leaves handleTaskAction itself.
                if (it == 0) {
                    return
                }

                if (!UserSessionUtil.isSessionValid()) {
                    JumpRouter.openLogin(activity)
                    return
                }

                when (it) {
                    1 -> TaskUtil.getInstance().handleTask(taskId)
                    2 -> JumpRouter.openMain(activity, "show_add_pop")
                    3, 4 -> {
                        // Ids 3 and 4 do nothing until a today-sentence UUID is stored; once one
                        // is, its comment detail opens.
                        val uuid = SPUtil.getInstance().todaySentenceUUID
                        if (uuid.isNullOrEmpty()) {
                            return
                        }

                        JumpRouter.openCommentDetailOrNull(activity, SPUtil.getInstance().todaySentenceUUID)
                    }
                    5 -> {
                        // no action for this task type
                    }
                    6 -> TaskUtil.getInstance().handleTask(taskId)
                    7 -> {
                        // Ids 7 and 8 open the follow target while the matching tapped flag in
                        // GlobalData is false, and open the exchange screen once it is true.
                        if (GlobalData.getInstanceLazy().weiboFollowTaskTapped) {
                            JumpRouter.openExchange(activity)
                        } else {
                            JumpRouter.openWeiboOrToast(activity)
                        }
                    }
                    8 -> {
                        if (GlobalData.getInstanceLazy().wechatFollowTaskTapped) {
                            JumpRouter.openExchange(activity)
                        } else {
                            JumpRouter.followWechat(activity, true)
                        }
                    }
                    9 -> {
                        JumpRouter.openAppRating(activity)
                        // The flag is set right after the rating screen is launched, whether or
                        // not the user rates.
                        GlobalData.getInstanceLazy().ratingTaskPending = true
                    }
                    // Users who are not banned are sent to bind a phone; for banned users, task 10
                    // is reported straight to the server.
                    10 -> if (!UserSessionUtil.isBanned()) {
                        JumpRouter.openBindPhone(activity)
                    } else {
                        instance.handleTask(taskId)
                    }
                    // Id 11 has no branch, so it and any unknown id fall through to the
                    // version-too-old toast.
                    12 -> JumpRouter.openExchange(activity)
                    else -> ToastUtils.showShort(R.string.task_version_too_old)
                }
            }
        }
    }

    private fun requestTask(taskId: Int, callback: ApiCallback<BlankBean>) {
        RequestUtil.lazyInstance.cardApi.task(taskId)
            .compose(JsonCacheHelper.cacheTransformer())
            .subscribe(ApiObserver(callback))
    }

    fun handleTask(taskId: Int?) {
        taskId?.let {
            // Repeats the zero and session checks, so callers that reach handleTask directly also
            // skip the request.
            if (it == 0 || !UserSessionUtil.isSessionValid()) {
                return
            }

            requestTask(it, TaskCallback())
        }
    }

    private class TaskCallback : ApiCallback<BlankBean> {

        override fun onSuccess(any: BlankBean) {
            if (!any.message.isNullOrEmpty()) {
                ToastUtils.showShort(any.message!!)
            }

            EventBus.getDefault().post(MessageEvent(MessageType.TASK_HANDLE_SUCCESS_MSG))
        }

        override fun onFailure(e: ApiException) {
            // do nothing
        }
    }
}
