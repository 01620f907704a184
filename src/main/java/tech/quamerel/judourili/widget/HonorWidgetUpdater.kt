/*
 * Chooses and draws what every home-screen widget instance of one size shows: a privacy guide, a
 * cached or freshly fetched sentence, or an error or bad-network view. refresh checks the privacy
 * flag and then reads the cached bean for the size on an io thread through SentenceOnSubscribe.
 * The result is handled on the main thread, which shows any cached text and, if the cache is not
 * from today, hands off to fetchSentence and requestSentence. Those store the new bean in SPUtil
 * and redraw the widget. The size string "sm" selects 2x2 layouts and providers, and any other
 * value selects 4x2. Every ending path reports through the shared callback field.
 */
package tech.quamerel.judourili.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.format.DateUtils
import android.widget.RemoteViews
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.StringUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.HonorWidgetBean
import tech.quamerel.judourili.model.Sentence
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.splash.SplashActivity
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.WidgetUtil
import java.util.Calendar

/**
 * 荣耀桌面插件更新小部件工具类
 * 小部件数据更新逻辑：
 * 1.判断用户是否点击过同意隐私协议，如果没有点击，则设置小部件为引导用户同意隐私协议样式，小部件更新结束
 * 2.查找小部件SP保存的数据，如果其中的每日一句内容不为空，小部件显示该每日一句
 * 3.判断数据更新时间是否为今天，如果更新时间为今天，小部件更新结束（没有可显示的内容时显示错误提示），否则进入步骤4
 * 4.判断网络状态，如果网络连接良好，则进入步骤5，否则进入步骤7
 * 5.网络请求获取最新每日一句
 * 6.判断网络请求结果，成功获取，更新SP数据并更新小部件，该逻辑流程完毕，失败则进入步骤7
 * 7.小部件尚未显示每日一句时，显示错误/网络错误提示到小部件
 *
 */
class HonorWidgetUpdater {

    /**
     * Assigned at the start of each refresh call and read when a flow ends, so a network request
     * still pending reports to whichever callback was stored last.
     */
    private var callback: UpdateCallback? = null

    /**
     * 显示网络错误小部件
     */
    private fun showBadNetworkWidget(context: Context, size: String) {
        // Only the exact value "sm" picks the 2x2 layout; "md" or any other string falls to the
        // 4x2 layout.
        val remoteViews: RemoteViews
        if (size == "sm") {
            remoteViews = RemoteViews(context.packageName, R.layout.layout_honor_widget_bad_network_2_2)
        } else {
            remoteViews = RemoteViews(context.packageName, R.layout.layout_honor_widget_bad_network_4_2)
        }
        //点击事件
        val intentWidget = Intent(context, HonorWidgetHandleService::class.java)
        intentWidget.putExtra("appWidgetSize", size)
        // Carries the same size and handle type 0 extras as showErrorWidget, so tapping either
        // failure view sends HonorWidgetHandleService an identical request.
        intentWidget.putExtra("appWidgetHandleType", 0)
        // The request code is drawn from 0 to 10000 inclusive. Android treats PendingIntents with
        // different request codes as distinct, so this tap target usually does not replace another
        // one with FLAG_UPDATE_CURRENT.
        val refreshPendingIntentId = (0..10000).random()
        // From API 26, background apps cannot freely start services, so the tap goes through
        // getForegroundService there and through getService on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            remoteViews.setOnClickPendingIntent(
                R.id.rl_widget_container, PendingIntent.getForegroundService(
                    context, refreshPendingIntentId, intentWidget, PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        } else {
            @Suppress("DEPRECATION")
            remoteViews.setOnClickPendingIntent(
                R.id.rl_widget_container, PendingIntent.getService(
                    context, refreshPendingIntentId, intentWidget,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }

        // Replaces the whole view of every instance of the provider for this size.
        updateWidgets(context, remoteViews, size)
    }

    /**
     * 显示错误小部件
     */
    private fun showErrorWidget(context: Context, size: String) {
        val remoteViews: RemoteViews
        if (size == "sm") {
            remoteViews =
                RemoteViews(context.packageName, R.layout.layout_honor_widget_error_2_2)
        } else {
            remoteViews =
                RemoteViews(context.packageName, R.layout.layout_honor_widget_error_4_2)
        }
        //点击事件
        val intentWidget = Intent(context, HonorWidgetHandleService::class.java)
        intentWidget.putExtra("appWidgetSize", size)
        intentWidget.putExtra("appWidgetHandleType", 0)
        val refreshPendingIntentId = (0..10000).random()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            remoteViews.setOnClickPendingIntent(
                R.id.rl_widget_container, PendingIntent.getForegroundService(
                    context, refreshPendingIntentId, intentWidget, PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        } else {
            remoteViews.setOnClickPendingIntent(
                R.id.rl_widget_container, PendingIntent.getService(
                    context, refreshPendingIntentId, intentWidget,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }
        updateWidgets(context, remoteViews, size)
    }

    /**
     * 显示句子小部件
     * @param bean 句子bean类
     */
    private fun showSentenceWidget(context: Context, size: String, bean: HonorWidgetBean) {
        val remoteViews: RemoteViews
        if (size == "sm") {
            remoteViews =
                RemoteViews(context.packageName, R.layout.layout_honor_widget_2_2)
        } else {
            remoteViews =
                RemoteViews(context.packageName, R.layout.layout_honor_widget_4_2)
        }
        // Null content is shown as empty text, and a null source falls back to the
        // anonymous-source string resource.
        remoteViews.setTextViewText(
            R.id.tv_widget_content,
            bean.content ?: ""
        )
        remoteViews.setTextViewText(
            R.id.tv_widget_source,
            bean.source ?: StringUtils.getString(R.string.widget_source_anonymous)
        )
        // Only the exact size "md" fills the date view; other non-"sm" sizes use the 4x2 layout
        // and leave it as the layout defines it. Calendar.MONTH is zero-based, so on 5 March it
        // reads 2 and the text becomes "3", the month string, "5", then the day string.
        if (size == "md") {
            val resultTime = Calendar.getInstance()
            val month = resultTime[Calendar.MONTH] + 1
            val day = resultTime[Calendar.DAY_OF_MONTH]
            remoteViews.setTextViewText(
                R.id.tv_widget_date,
                String.format(
                    "${month}${
                        StringUtils.getString(
                            R.string.month
                        )
                    }${day}${StringUtils.getString(R.string.day)}"
                )
            )
        }
        //点击事件
        val intentWidget = Intent(context, HonorWidgetHandleService::class.java)
        // Handle type 2 carries the sentence text and source to the service, and this intent is
        // bound only to the copy icon.
        intentWidget.putExtra("appWidgetSentenceContent", bean.content)
        intentWidget.putExtra("appWidgetSentenceSource", bean.source)
        intentWidget.putExtra("appWidgetHandleType", 2)
        val refreshPendingIntentId = (0..10000).random()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            remoteViews.setOnClickPendingIntent(
                R.id.iv_widget_copy, PendingIntent.getForegroundService(
                    context, refreshPendingIntentId, intentWidget, PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        } else {
            remoteViews.setOnClickPendingIntent(
                R.id.iv_widget_copy, PendingIntent.getService(
                    context, refreshPendingIntentId, intentWidget,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }
        // When a scheme URL exists, tapping the container opens the app's launch activity with an
        // "action" extra of the URL plus "&from=widget"; for example "x?id=1" becomes
        // "x?id=1&from=widget". Without a URL, this view sets no container click.
        if (!bean.schemeUrl.isNullOrEmpty()) {
            val scheme =
                context.packageManager?.getLaunchIntentForPackage("tech.quamerel.judourili")
                    ?.apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        putExtra("action", bean.schemeUrl + "&from=widget")
                    }
            val pendingIntent = PendingIntent.getActivity(
                context,
                (0..10000).random(),
                scheme,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            remoteViews.setOnClickPendingIntent(R.id.rl_widget_container, pendingIntent)
        }
        updateWidgets(context, remoteViews, size)
    }

    /**
     * 更新小部件
     */
    private fun updateWidgets(context: Context, remoteViews: RemoteViews, size: String) {
        // Looks up the instance ids of the provider that matches the size. If the user has placed
        // none, the array is empty and no update is made.
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val ids: IntArray
        if (size == "sm") {
            ids = appWidgetManager.getAppWidgetIds(
                ComponentName(
                    context,
                    HonorWidget2x2Provider::class.java
                )
            )
        } else {
            ids = appWidgetManager.getAppWidgetIds(
                ComponentName(
                    context,
                    HonorWidget4x2Provider::class.java
                )
            )
        }
        for (id in ids) {
            appWidgetManager?.updateAppWidget(id, remoteViews)
        }
    }

    /**
     * 小部件触发更新动作
     * @param context context
     * @param size 小部件的size
     * @param callback 回调
     */
    fun refresh(context: Context, size: String, callback: UpdateCallback) {
        // Stored before any branch so that the guide, cache and network paths can all report to
        // it.
        this.callback = callback
        val spUtil = SPUtil.getInstance()
        // Until the privacy flag is set, the widget shows only a guide whose tap opens
        // SplashActivity, and it returns without reading the cache or the network.
        if (!spUtil.isPrivacyAlertShowed) {
            val remoteViews: RemoteViews
            if (size == "sm") {
                remoteViews =
                    RemoteViews(
                        context.packageName,
                        R.layout.layout_honor_widget_guide_2_2
                    )
            } else {
                remoteViews =
                    RemoteViews(
                        context.packageName,
                        R.layout.layout_honor_widget_guide_4_2
                    )
            }
            val intentWidget = Intent()
            intentWidget.setClass(
                context,
                SplashActivity::class.java
            )
            // FLAG_ACTIVITY_CLEAR_TASK has effect only together with FLAG_ACTIVITY_NEW_TASK, which
            // a launch from a widget needs anyway, so the splash starts in a fresh task.
            intentWidget.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intentWidget.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intentWidget,
                PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.rl_widget_container, pendingIntent)
            updateWidgets(context, remoteViews, size)
            this.callback?.onFinished()
            return
        }
        // Reads SharedPreferences on the io scheduler, then delivers the list on the main thread,
        // where the RemoteViews are built and pushed.
        Observable.create(SentenceOnSubscribe(size))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<List<HonorWidgetBean>> {
                override fun onSubscribe(d: Disposable) {}
                // The list holds either nothing or the single cached bean; an empty list keeps
                // isNeedRequest true and leads straight to fetchSentence with nothing shown yet.
                override fun onNext(t: List<HonorWidgetBean>) {
                    //isNeedRequest表示是否需要从服务器端请求每日一句
                    var isNeedRequest = true
                    var isWidgetSet = false
                    if (t.isNotEmpty()) {
                        val sentence = t[0]
                        // A missing or zero timestamp always forces a request; otherwise a request
                        // is needed only when the timestamp is not today. A bean saved yesterday
                        // makes isToday false, so it is fetched again.
                        if (sentence.updateTime == null || sentence.updateTime == 0L) {
                            isNeedRequest = true
                        } else {
                            isNeedRequest = !DateUtils.isToday(sentence.updateTime!!)
                        }
                        // Cached text is shown at once even if it is stale. isWidgetSet is later
                        // passed as isRefresh, so a failed fetch leaves this text on screen
                        // instead of an error view.
                        if (!sentence.content.isNullOrEmpty()) {
                            showSentenceWidget(context, size, sentence)
                            isWidgetSet = true
                        }

                    }
                    if (isNeedRequest) {
                        fetchSentence(context, size, isWidgetSet)
                    } else {
                        // The cache is from today but has no text, so the error layout is drawn;
                        // unlike showErrorWidget, this view gets no click intent.
                        if (!isWidgetSet) {
                            val remoteViews: RemoteViews
                            if (size == "sm") {
                                remoteViews =
                                    RemoteViews(
                                        context.packageName,
                                        R.layout.layout_honor_widget_error_2_2
                                    )
                            } else {
                                remoteViews =
                                    RemoteViews(
                                        context.packageName,
                                        R.layout.layout_honor_widget_error_4_2
                                    )
                            }
                            updateWidgets(context, remoteViews, size)
                        }
                        this@HonorWidgetUpdater.callback?.onFinished()
                    }
                }

                override fun onError(e: Throwable) {}

                override fun onComplete() {}
            })
    }

    /**
     * 获取句子并更新小部件
     * @param context context
     * @param size 小部件大小
     * @param isRefresh 是否静默刷新
     */
    private fun fetchSentence(context: Context, size: String, isRefresh: Boolean) {
        // 判断网络可用性
        if (NetworkUtils.isConnected()) {
            // When connected, the request starts immediately and no network listener is involved.
            requestSentence(context, size, isRefresh, null)
        } else {
            // While offline, a widget that already shows text only finishes. An empty widget shows
            // the bad-network view and waits for a connection before requesting. On that path,
            // callback is not called until that later request ends.
            if (!isRefresh) {
                val listener = object : NetworkUtils.OnNetworkStatusChangedListener {
                    override fun onConnected(type: NetworkUtils.NetworkType?) {
                        // Passes the listener itself so that requestSentence can unregister it
                        // once a result or failure arrives.
                        requestSentence(context, size, isRefresh, this)
                    }

                    override fun onDisconnected() {
                        // 网络未连接
                    }
                }
                NetworkUtils.registerNetworkStatusChangedListener(listener)
                showBadNetworkWidget(context, size)
            } else {
                callback?.onFinished()
            }
        }
    }

    /**
     * 请求每日一句
     * @param completedListener 网络连接监听器
     */
    private fun requestSentence(
        context: Context,
        size: String,
        isRefresh: Boolean,
        completedListener: NetworkUtils.OnNetworkStatusChangedListener?
    ) {
        // The size and the string arguments go to WidgetUtil unchanged; only the next argument
        // varies, "1" for "sm" and "2" otherwise.
        WidgetUtil.fetchSentences(size, "sentence", "720", "official",
            if (size == "sm") "1" else "2", null,
            object : ApiCallback<List<Sentence>> {
                override fun onSuccess(t: List<Sentence>) {
                    // An empty or null result leaves both the stored data and the widget as they
                    // were, but the listener is still removed and callback still fires.
                    if (!t.isNullOrEmpty()) {
                        val sentence = t[0]
                        val bean = HonorWidgetBean()
                        // Stamping the current time makes a later refresh on the same day treat
                        // this bean as fresh and skip the network.
                        bean.updateTime = System.currentTimeMillis()
                        bean.content = sentence.content
                        bean.source = sentence.source
                        bean.schemeUrl = sentence.schemeUrl
                        // Saved as JSON under the key for this size, which SentenceOnSubscribe
                        // reads back on the next refresh.
                        val json = Gson().toJson(bean)
                        when (size) {
                            "sm" ->
                                SPUtil.getInstance().setHonor2x2SentenceData(json)
                            else ->
                                SPUtil.getInstance().setHonor4x2SentenceData(json)

                        }
                        showSentenceWidget(context, size, bean)
                    }
                    completedListener?.let {
                        NetworkUtils.unregisterNetworkStatusChangedListener(completedListener)
                    }
                    callback?.onFinished()
                }

                override fun onFailure(e: ApiException) {
                    // When text is already shown, a failure changes nothing on screen. Otherwise
                    // connectivity is checked again so that a dropped connection shows the
                    // bad-network view and any other failure shows the error view.
                    if (!isRefresh) {
                        if (!NetworkUtils.isConnected()) {
                            showBadNetworkWidget(context, size)
                        } else {
                            showErrorWidget(context, size)
                        }
                    }
                    completedListener?.let {
                        NetworkUtils.unregisterNetworkStatusChangedListener(completedListener)
                    }
                    callback?.onFinished()
                }
            })
    }

    /**
     * Receives exactly one onFinished call when a refresh path that reaches an end stops.
     */
    interface UpdateCallback {
        fun onFinished()
    }

    /**
     * 请求数据源
     */
    private class SentenceOnSubscribe(private val size: String) : ObservableOnSubscribe<List<HonorWidgetBean>> {
        /**
         * Emits one list and then completes. The list is empty when the stored JSON is missing or
         * empty, fails to parse, or parses to null; otherwise it holds the single decoded bean.
         */
        override fun subscribe(observableEmitter: ObservableEmitter<List<HonorWidgetBean>>) {
            // 尝试读取之前存储的数据
            var json: String? = if (size == "sm") {
                SPUtil.getInstance().honor2x2SentenceData
            } else {
                SPUtil.getInstance().honor4x2SentenceData
            }
            // 数据为空，需请求服务端接口
            if (json.isNullOrEmpty()) {
                observableEmitter.onNext(listOf())
            } else {
                val type = object : TypeToken<HonorWidgetBean>() {}.type
                var data: HonorWidgetBean? = null
                try {
                    // Only JsonSyntaxException is caught; data then stays null, so the cache
                    // counts as absent and a fetch follows.
                    data = Gson().fromJson(json, type)
                } catch (e: JsonSyntaxException) {
                }

                if (data == null) {
                    observableEmitter.onNext(listOf())
                } else {
                    observableEmitter.onNext(listOf(data))
                }
            }
            observableEmitter.onComplete()
        }
    }
}
