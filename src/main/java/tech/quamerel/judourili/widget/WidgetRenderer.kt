/*
 * Renders a home-screen app widget by chaining asynchronous loads: the stored per-widget record,
 * then the widget's configuration, then a cached or freshly fetched sentence list, ending in an
 * empty, error or sentence RemoteViews. updateWidget is the only public entry point. It stores the
 * caller's callback in a field that the three render methods invoke after
 * AppWidgetManager.updateAppWidget. The forced-refresh failure paths invoke it without redrawing.
 * The WidgetDataBean serves as the cache: fetch paths change it in place and persist it through
 * verifyWidgetSentence before rendering, and later calls compare its date and settings with the
 * WidgetBean to decide whether to fetch again.
 */
package tech.quamerel.judourili.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import tech.quamerel.judourili.R
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.model.Sentence
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.model.WidgetDataBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.util.WidgetUtil
import tech.quamerel.judourili.viewmodel.WidgetViewModel

/**
 * 小组件渲染器
 */
class WidgetRenderer {

    /**
     * Completion hook passed to updateWidget; onComplete fires once a render path has pushed
     * views, or when a forced refresh ends without redrawing.
     */
    interface WidgetUpdateCallback {
        fun onComplete()
    }

    /**
     * Holds the callback of the most recent updateWidget call; each call overwrites it, so on a
     * shared renderer instance completions reach only the latest caller.
     */
    private var callback: WidgetUpdateCallback? = null

    /**
     * Starts the chain for one widget: stores the callback, loads the widget's data records and
     * passes the first one to loadLocalWidget. An empty list or a load failure shows the empty
     * "add widget" layout for the given size.
     */
    fun updateWidget(context: Context, widgetId: Int, size: String, refresh: Boolean, callback: WidgetUpdateCallback) {
        this.callback = callback
        val localRepository = BaseApplication.instance.appDBHelper
        
        // Only the first record is used when several come back for this widget id.
        WidgetUtil.loadWidgetDataList(widgetId, localRepository, object : WidgetViewModel.ResultCallback<List<WidgetDataBean>> {
            override fun onSuccess(data: List<WidgetDataBean>) {
                @Suppress("UNCHECKED_CAST")
                val dataList = data as List<WidgetDataBean>?
                if (dataList.isNullOrEmpty()) {
                    renderEmptyWidget(context, widgetId, size)
                } else {
                    loadLocalWidget(context, widgetId, size, refresh, dataList[0])
                }
            }

            override fun onFailure(e: Throwable) {
                renderEmptyWidget(context, widgetId, size)
            }
        })
    }

    /**
     * Resolves the widget's configuration from the record's localId, then either shows a stored
     * error or continues to sentence loading. A localId of null or 0 means no configuration is
     * linked, so the empty layout is shown.
     */
    private fun loadLocalWidget(context: Context, widgetId: Int, size: String, refresh: Boolean, dataBean: WidgetDataBean) {
        if (dataBean.localId == null || dataBean.localId == 0) {
            renderEmptyWidget(context, widgetId, size)
            return
        }

        val localRepository = BaseApplication.instance.appDBHelper
        
        // As in updateWidget, only the first configuration in the list is used, and an empty list
        // or a failure falls back to the empty layout.
        WidgetUtil.loadWidgetBeanList(dataBean.localId, localRepository, object : WidgetViewModel.ResultCallback<List<WidgetBean>> {
            override fun onSuccess(data: List<WidgetBean>) {
                @Suppress("UNCHECKED_CAST")
                val list = data as List<WidgetBean>?
                if (list.isNullOrEmpty()) {
                    renderEmptyWidget(context, widgetId, size)
                } else {
                    // A positive stored error code short-circuits before any fetch, so neither a
                    // forced refresh nor an automatic update reaches the network on this path. For
                    // example, an errorCode of 200 saved after an empty fetch keeps showing the
                    // error layout on every later call.
                    if (dataBean.errorCode != null && dataBean.errorCode!! > 0) {
                        renderErrorWidget(context, widgetId, size, dataBean.localId!!, dataBean.errorCode!!, dataBean.errorMessage ?: "")
                    } else {
                        loadSentenceWidget(context, widgetId, size, refresh, dataBean, list[0])
                    }
                }
            }

            override fun onFailure(e: Throwable) {
                renderEmptyWidget(context, widgetId, size)
            }
        })
    }

    /**
     * Decides where the sentence comes from. With refresh it always fetches one new sentence.
     * Otherwise it fetches a list only when the cache is empty, is not from today, or was built
     * with a different interval, source or collection, and in every other case it renders from
     * cache.
     */
    private fun loadSentenceWidget(context: Context, widgetId: Int, size: String, refresh: Boolean, 
                                   dataBean: WidgetDataBean, dataWidget: WidgetBean) {
        // 强制刷新的场景
        if (refresh) {
            // Forced refresh asks for a single sentence; size defaults to "lg" when the
            // configuration has none.
            WidgetUtil.fetchSentence(dataWidget.size ?: "lg", "sentence", 
                dataWidget.templateId.toString(), object : ApiCallback<Sentence> {
                    override fun onSuccess(result: Sentence) {
                        if (result != null) {
                            // Stores the sentence as a one-element list and records today's time
                            // and the current settings. The next automatic update then finds
                            // matching settings and today's date and takes the single-item branch
                            // of renderFromCache, so the refreshed sentence stays until the day
                            // changes or the settings change.
                            val sentenceList = listOf(result)
                            dataBean.data = Gson().toJson(sentenceList)
                            dataBean.date = System.currentTimeMillis()
                            dataBean.interval = dataWidget.interval
                            dataBean.source = dataWidget.source
                            dataBean.collectionId = dataWidget.collectionId
                            dataBean.errorCode = null
                            dataBean.errorMessage = null
                            verifyWidgetSentence(context, widgetId, size, dataBean, dataWidget, result, null, null)
                        } else {
                            Toast.makeText(context, R.string.widget_random_fail_tips, Toast.LENGTH_SHORT).show()
                            callback?.onComplete()
                        }
                    }

                    // A failed refresh never redraws, so the widget keeps its previous content. A
                    // toast appears only for code 30001 with a non-empty message, and the callback
                    // is still completed.
                    override fun onFailure(e: ApiException) {
                        if (e.code == 30001 && !e.msg.isNullOrEmpty()) {
                            Toast.makeText(context, e.msg, Toast.LENGTH_SHORT).show()
                        }
                        callback?.onComplete()
                    }
                })
            return
        }

        // 自动更新或无缓存的场景
        val shouldFetchNew = dataBean.data.isNullOrEmpty() || 
                dataBean.date == null || 
                dataBean.date == 0L || 
                !DateUtils.isToday(dataBean.date!!) ||
                !WidgetUtil.equalIntegers(dataBean.interval, dataWidget.interval) ||
                !WidgetUtil.stringEqualsOrEmpty(dataBean.source, dataWidget.source) ||
                !WidgetUtil.equalLongs(dataBean.collectionId, dataWidget.collectionId)
        
        // Example: a cache saved yesterday makes DateUtils.isToday false, so a new list is fetched
        // even when every setting still matches.
        if (shouldFetchNew) {
            // 仅来源为收藏时传收藏id
            val collectionId = if (dataWidget.source == "collection") (dataWidget.collectionId ?: 0L).toString() else null
            // Interval defaults to 720 and source to "official" when unset. A collection id is
            // sent only when the source is "collection", and a missing id becomes "0" in that
            // case.
            WidgetUtil.fetchSentences(dataWidget.size ?: "lg", "sentence", 
                (dataWidget.interval ?: 720).toString(), 
                dataWidget.source ?: "official", 
                dataWidget.templateId.toString(), 
                collectionId, 
                object : ApiCallback<List<Sentence>> {
                    override fun onSuccess(result: List<Sentence>) {
                        if (result != null && result.isNotEmpty()) {
                            dataBean.data = Gson().toJson(result)
                            dataBean.date = System.currentTimeMillis()
                            dataBean.interval = dataWidget.interval
                            dataBean.source = dataWidget.source
                            dataBean.collectionId = dataWidget.collectionId
                            dataBean.errorCode = null
                            dataBean.errorMessage = null
                            verifyWidgetSentence(context, widgetId, size, dataBean, dataWidget, result[0], null, null)
                        } else {
                            // An empty list is stored as error 200 with the no-content message.
                            // Because the error is persisted, later updates show it through
                            // loadLocalWidget without fetching.
                            dataBean.errorCode = 200
                            dataBean.errorMessage = StringUtils.getString(R.string.widget_error_no_content)
                            verifyWidgetSentence(context, widgetId, size, dataBean, dataWidget, null, 
                                dataBean.errorCode, dataBean.errorMessage)
                        }
                    }

                    // On a network failure, existing cached data wins: it is re-rendered and the
                    // bean is neither changed nor saved. Only when there is no cache is the
                    // exception's code and message persisted and shown.
                    override fun onFailure(e: ApiException) {
                        if (dataBean.data.isNullOrEmpty()) {
                            dataBean.errorCode = e.code
                            dataBean.errorMessage = e.msg
                            verifyWidgetSentence(context, widgetId, size, dataBean, dataWidget, null, 
                                dataBean.errorCode, dataBean.errorMessage)
                        } else {
                            renderFromCache(context, widgetId, size, dataBean, dataWidget)
                        }
                    }
                })
        } else {
            renderFromCache(context, widgetId, size, dataBean, dataWidget)
        }
    }

    /**
     * Picks which cached sentence to show. Unparseable or empty JSON falls back to a template
     * sentence for the size. A single item is shown directly, and a longer list is indexed by the
     * time elapsed since the cache date.
     */
    private fun renderFromCache(context: Context, widgetId: Int, size: String, 
                                dataBean: WidgetDataBean, dataWidget: WidgetBean) {
        val type = SentenceListType().type
        var sentenceList: List<Sentence>? = null
        try {
            // Malformed JSON is swallowed, so sentenceList stays null and the template branch
            // below is taken.
            sentenceList = Gson().fromJson(dataBean.data, type)
        } catch (e: JsonSyntaxException) {
        }
        
        when {
            sentenceList == null || sentenceList.isEmpty() -> {
                val templateSentence = WidgetUtil.createTemplateSentence(size)
                renderSentenceWidget(context, widgetId, size, dataWidget, templateSentence)
            }
            sentenceList.size == 1 -> {
                renderSentenceWidget(context, widgetId, size, dataWidget, sentenceList[0])
            }
            else -> {
                // Milliseconds since the list was fetched. Together with the configured interval
                // and the list size, WidgetUtil.calcRotationIndex turns this into the index to
                // display, so successive updates on the same day can show different items without
                // a new fetch.
                val delta = System.currentTimeMillis() - dataBean.date!!
                val currentIndex = WidgetUtil.calcRotationIndex(dataWidget.interval, delta, sentenceList.size)
                renderSentenceWidget(context, widgetId, size, dataWidget, sentenceList[currentIndex])
            }
        }
    }

    /**
     * Builds the full sentence widget. It chooses the template layout, applies padding, click
     * target, background and text, then pushes the views and completes the callback. This method
     * and the two other render methods are the only places that call updateAppWidget.
     */
    private fun renderSentenceWidget(context: Context, widgetId: Int, size: String, 
                                     dataWidget: WidgetBean, sentence: Sentence) {
        // Template ids 1–8 map to their own layouts; null or any other id uses template 6. The
        // calls below pass the same fallback of 6.
        val layoutId = when (dataWidget.templateId) {
            1 -> R.layout.layout_widget_template_1
            2 -> R.layout.layout_widget_template_2
            3 -> R.layout.layout_widget_template_3
            4 -> R.layout.layout_widget_template_4
            5 -> R.layout.layout_widget_template_5
            6 -> R.layout.layout_widget_template_6
            7 -> R.layout.layout_widget_template_7
            8 -> R.layout.layout_widget_template_8
            else -> R.layout.layout_widget_template_6
        }
        
        val views = RemoteViews(context.packageName, layoutId)
        
        // 应用内边距
        val templateId = dataWidget.templateId
        // Padding applies only to template ids above 3 except 7 and 8, which in practice means 4,
        // 5 and 6. A null id skips padding even though template 6's layout is used.
        if (templateId != null && templateId > 3 && templateId != 7 && templateId != 8) {
            // A padding of 0 counts as unset. For example, paddingTop 0 or null becomes 16 dp,
            // which dp2px converts to pixels for setViewPadding.
            val paddingTop = if (dataWidget.paddingTop != null && dataWidget.paddingTop != 0) dataWidget.paddingTop else 16
            val paddingBottom = if (dataWidget.paddingBottom != null && dataWidget.paddingBottom != 0) dataWidget.paddingBottom else 16
            val paddingLeft = if (dataWidget.paddingLeft != null && dataWidget.paddingLeft != 0) dataWidget.paddingLeft else 16
            val paddingRight = if (dataWidget.paddingRight != null && dataWidget.paddingRight != 0) dataWidget.paddingRight else 16
            views.setViewPadding(R.id.rl_widget_container, 
                SizeUtils.dp2px(paddingLeft!!.toFloat()), SizeUtils.dp2px(paddingTop!!.toFloat()),
                SizeUtils.dp2px(paddingRight!!.toFloat()), SizeUtils.dp2px(paddingBottom!!.toFloat()))
        }
        
        // 绑定点击事件
        val clickUri = if (!sentence.schemeUrl.isNullOrEmpty()) sentence.schemeUrl!! else "judou://widget/home"
        // The whole container opens the sentence's own scheme URL, or the widget home link when
        // that URL is null or empty.
        WidgetUtil.bindClickAction(context, views, widgetId, size, clickUri, R.id.rl_widget_container, sentence)
        
        // 应用背景
        applyBackground(context, views, dataWidget.templateId ?: 6, dataWidget)
        
        // 应用文字布局
        applyTextLayout(context, widgetId, size, views, sentence, dataWidget.templateId ?: 6, dataWidget)
        
        // 更新视图
        val manager = AppWidgetManager.getInstance(context)
        // Views are pushed only after applyTextLayout returns, so changes made there to nested
        // content and author views are still included.
        manager.updateAppWidget(widgetId, views)
        
        // Completion is reported after the views have been handed to AppWidgetManager.
        callback?.onComplete()
    }

    /**
     * Persists the changed data bean, then renders whatever the save result. A null sentence means
     * an error widget and a non-null one means a sentence widget, so a failed save never blocks
     * the display.
     */
    private fun verifyWidgetSentence(context: Context, widgetId: Int, size: String, 
                                     dataBean: WidgetDataBean, dataWidget: WidgetBean, 
                                     sentence: Sentence?, errorCode: Int?, errorMsg: String?) {
        // The bean is saved before rendering so the cache fields and error state set by the caller
        // are stored for the next update's shouldFetchNew and error checks.
        val localRepository = BaseApplication.instance.appDBHelper
        
        WidgetUtil.saveWidgetDataAsync(dataBean, localRepository, object : WidgetViewModel.ResultCallback<Boolean> {
            override fun onSuccess(data: Boolean) {
                if (sentence == null) {
                    // localId is non-null here because loadLocalWidget returned early otherwise. A
                    // missing error code becomes 400 and a missing message becomes the generic
                    // unknown-error string.
                    renderErrorWidget(context, widgetId, size, dataBean.localId!!, 
                        errorCode ?: 400, errorMsg ?: StringUtils.getString(R.string.widget_error_unknown))
                } else {
                    renderSentenceWidget(context, widgetId, size, dataWidget, sentence)
                }
            }

            override fun onFailure(e: Throwable) {
                if (sentence == null) {
                    renderErrorWidget(context, widgetId, size, dataBean.localId!!, 
                        errorCode ?: 400, errorMsg ?: StringUtils.getString(R.string.widget_error_unknown))
                } else {
                    renderSentenceWidget(context, widgetId, size, dataWidget, sentence)
                }
            }
        })
    }

    /**
     * Shows the placeholder layout that invites adding or configuring the widget. "sm" uses the
     * 2×2 layout, "md" the 4×2 layout, and any other size, "lg" included, the 4×3 layout.
     */
    private fun renderEmptyWidget(context: Context, widgetId: Int, size: String) {
        val layoutId = when (size) {
            "sm" -> R.layout.layout_widget_empty_2_2
            "md" -> R.layout.layout_widget_empty_4_2
            else -> R.layout.layout_widget_empty_4_3
        }
        
        val views = RemoteViews(context.packageName, layoutId)
        // Tapping the placeholder opens the add-widget link carrying this widget's id and size, so
        // the app can attach a configuration to it.
        val uri = String.format("judou://widget/add?widget_id=$widgetId&widget_size=$size")
        WidgetUtil.bindClickAction(context, views, widgetId, size, uri, R.id.rl_empty, null)
        
        val manager = AppWidgetManager.getInstance(context)
        manager.updateAppWidget(widgetId, views)
        
        callback?.onComplete()
    }

    /**
     * Shows an error layout whose tap target depends on the error code, with the message as its
     * text and the same size-to-layout mapping as renderEmptyWidget.
     */
    private fun renderErrorWidget(context: Context, widgetId: Int, size: String, 
                                  localId: Int, errorCode: Int, errorMsg: String) {
        val layoutId = when (size) {
            "sm" -> R.layout.layout_widget_error_2_2
            "md" -> R.layout.layout_widget_error_4_2
            else -> R.layout.layout_widget_error_4_3
        }
        
        // Default target for codes without a special case, for example 200 or 400.
        var uri = "judou://widget/home?fix=true"
        var msg = errorMsg
        // An empty message is replaced by the generic unknown-error string so the text view never
        // renders blank.
        if (msg.isEmpty()) {
            msg = StringUtils.getString(R.string.widget_error_unknown)
        }
        
        // 60001 opens the login link, 60002 the member page, and 60003 or 60004 the editor for
        // this configuration's localId. Every other code keeps the home link with fix=true.
        when (errorCode) {
            60001 -> uri = "judou://login"
            60002 -> uri = "judou://member?utm_medium=widget"
            60003, 60004 -> uri = "judou://widget/edit?local_id=$localId"
        }
        
        val views = RemoteViews(context.packageName, layoutId)
        views.setTextViewText(R.id.tv_widget_error, msg)
        WidgetUtil.bindClickAction(context, views, widgetId, size, uri, R.id.rl_widget_error_container, null)
        
        val manager = AppWidgetManager.getInstance(context)
        manager.updateAppWidget(widgetId, views)
        
        callback?.onComplete()
    }

    /**
     * Sets the background image view by template group: ids below 4 use a light or dark default
     * drawable, ids 7 and 8 always use the dark drawable, and the rest follow backgroundType.
     */
    private fun applyBackground(context: Context, views: RemoteViews, templateId: Int, dataWidget: WidgetBean) {
        if (templateId < 4) {
            // themeIndex 1 selects dark; null or any other value selects light.
            val resId = if (dataWidget.themeIndex != null && dataWidget.themeIndex == 1) 
                R.drawable.bg_widget_default_dark else R.drawable.bg_widget_default_light
            views.setInt(R.id.iv_widget_bg, "setImageResource", resId)
        } else if (templateId != 7 && templateId != 8) {
            // "image" and "custom_image" load a bitmap stored under a key built from localId.
            // "color" and "gradient" draw a bitmap sized from the configuration, with white
            // defaults for missing colours and "to_r" as the default gradient direction. Any other
            // type leaves the image unchanged but still sets alpha.
            when (dataWidget.backgroundType) {
                "image", "custom_image" -> {
                    val key = "widget_bg_${dataWidget.localId}"
                    val bitmap = WidgetUtil.loadWidgetBitmap(context, key)
                    views.setImageViewBitmap(R.id.iv_widget_bg, bitmap)
                }
                "color" -> {
                    val bitmap = WidgetUtil.createSolidBitmap(dataWidget.size, dataWidget.backgroundColor ?: "#FFFFFF")
                    views.setImageViewBitmap(R.id.iv_widget_bg, bitmap)
                }
                "gradient" -> {
                    val bitmap = WidgetUtil.createGradientBitmap(dataWidget.size, 
                        dataWidget.gradientFromColor ?: "#FFFFFF", 
                        dataWidget.gradientToColor ?: "#FFFFFF", 
                        dataWidget.gradientDirection ?: "to_r")
                    views.setImageViewBitmap(R.id.iv_widget_bg, bitmap)
                    // Alpha is a percentage mapped to 0–255: 50 gives 50 / 100f × 255 = 127.5,
                    // which truncates to 127, and null means 100, giving 255. The return skips the
                    // shared alpha line below, which would set the same value.
                    views.setInt(R.id.iv_widget_bg, "setAlpha", ((dataWidget.backgroundAlpha ?: 100) / 100f * 255).toInt())
                    return
                }
            }
        } else {
            views.setInt(R.id.iv_widget_bg, "setImageResource", R.drawable.bg_widget_default_dark)
        }
        // Shared alpha step for every path except gradient, using the same percentage conversion.
        views.setInt(R.id.iv_widget_bg, "setAlpha", ((dataWidget.backgroundAlpha ?: 100) / 100f * 255).toInt())
    }

    /**
     * Chooses nested content and author layouts by template, font and alignment. It fills in the
     * text, colour, vertical gravity and action icons, writing into the views passed in and into
     * the nested views it adds to them.
     */
    private fun applyTextLayout(context: Context, widgetId: Int, size: String, views: RemoteViews, 
                                sentence: Sentence, templateId: Int, dataWidget: WidgetBean) {
        // Font checks are exact matches; SourceHanSerifSC is tested before LXGWWenKai, and any
        // other or missing name uses the system font layouts.
        val isSiYuanSong = dataWidget.fontName == "SourceHanSerifSC-Regular"
        val isWenKai = dataWidget.fontName == "LXGWWenKai-Regular"
        // "align" is true only for "center"; "right" is tracked separately, and everything else,
        // null included, falls to left alignment.
        val align = dataWidget.textAlign == "center"
        val isRight = dataWidget.textAlign == "right"
        
        var contentLayoutId: Int
        var authorLayoutId: Int
        
        // Size group by template: 1 and 4 use the sm layouts, 2, 5 and 7 use md, and 3, 6 and 8
        // use lg. Only 4–6 vary by alignment; 7 and 8 use the "default" author layouts, and
        // unknown ids use lg, left, system.
        when (templateId) {
            1 -> {
                if (isSiYuanSong) {
                    authorLayoutId = R.layout.layout_widget_author_sm_siyuansong
                    contentLayoutId = R.layout.layout_widget_content_sm_left_siyuansong
                } else if (isWenKai) {
                    authorLayoutId = R.layout.layout_widget_author_sm_wenkai
                    contentLayoutId = R.layout.layout_widget_content_sm_left_wenkai
                } else {
                    authorLayoutId = R.layout.layout_widget_author_sm_system
                    contentLayoutId = R.layout.layout_widget_content_sm_left_system
                }
            }
            2 -> {
                if (isSiYuanSong) {
                    authorLayoutId = R.layout.layout_widget_author_md_siyuansong
                    contentLayoutId = R.layout.layout_widget_content_md_left_siyuansong
                } else if (isWenKai) {
                    authorLayoutId = R.layout.layout_widget_author_md_wenkai
                    contentLayoutId = R.layout.layout_widget_content_md_left_wenkai
                } else {
                    authorLayoutId = R.layout.layout_widget_author_md_system
                    contentLayoutId = R.layout.layout_widget_content_md_left_system
                }
            }
            3 -> {
                if (isSiYuanSong) {
                    authorLayoutId = R.layout.layout_widget_author_lg_siyuansong
                    contentLayoutId = R.layout.layout_widget_content_lg_left_siyuansong
                } else if (isWenKai) {
                    authorLayoutId = R.layout.layout_widget_author_lg_wenkai
                    contentLayoutId = R.layout.layout_widget_content_lg_left_wenkai
                } else {
                    authorLayoutId = R.layout.layout_widget_author_lg_system
                    contentLayoutId = R.layout.layout_widget_content_lg_left_system
                }
            }
            // Centre takes priority over right and right over left, each then split by font, so a
            // configuration with center alignment and WenKai resolves to the sm center WenKai
            // content layout.
            4 -> {
                if (align && isSiYuanSong) {
                    authorLayoutId = R.layout.layout_widget_author_sm_siyuansong
                    contentLayoutId = R.layout.layout_widget_content_sm_center_siyuansong
                } else if (align && isWenKai) {
                    authorLayoutId = R.layout.layout_widget_author_sm_wenkai
                    contentLayoutId = R.layout.layout_widget_content_sm_center_wenkai
                } else if (align) {
                    authorLayoutId = R.layout.layout_widget_author_sm_system
                    contentLayoutId = R.layout.layout_widget_content_sm_center_system
                } else if (isRight && isSiYuanSong) {
                    authorLayoutId = R.layout.layout_widget_author_sm_siyuansong
                    contentLayoutId = R.layout.layout_widget_content_sm_right_siyuansong
                } else if (isRight && isWenKai) {
                    authorLayoutId = R.layout.layout_widget_author_sm_wenkai
                    contentLayoutId = R.layout.layout_widget_content_sm_right_wenkai
                } else if (isRight) {
                    authorLayoutId = R.layout.layout_widget_author_sm_system
                    contentLayoutId = R.layout.layout_widget_content_sm_right_system
                } else if (isSiYuanSong) {
                    authorLayoutId = R.layout.layout_widget_author_sm_siyuansong
                    contentLayoutId = R.layout.layout_widget_content_sm_left_siyuansong
                } else if (isWenKai) {
                    authorLayoutId = R.layout.layout_widget_author_sm_wenkai
                    contentLayoutId = R.layout.layout_widget_content_sm_left_wenkai
                } else {
                    authorLayoutId = R.layout.layout_widget_author_sm_system
                    contentLayoutId = R.layout.layout_widget_content_sm_left_system
                }
            }
            5 -> {
                if (align && isSiYuanSong) {
                    authorLayoutId = R.layout.layout_widget_author_md_siyuansong
                    contentLayoutId = R.layout.layout_widget_content_md_center_siyuansong
                } else if (align && isWenKai) {
                    authorLayoutId = R.layout.layout_widget_author_md_wenkai
                    contentLayoutId = R.layout.layout_widget_content_md_center_wenkai
                } else if (align) {
                    authorLayoutId = R.layout.layout_widget_author_md_system
                    contentLayoutId = R.layout.layout_widget_content_md_center_system
                } else if (isRight && isSiYuanSong) {
                    authorLayoutId = R.layout.layout_widget_author_md_siyuansong
                    contentLayoutId = R.layout.layout_widget_content_md_right_siyuansong
                } else if (isRight && isWenKai) {
                    authorLayoutId = R.layout.layout_widget_author_md_wenkai
                    contentLayoutId = R.layout.layout_widget_content_md_right_wenkai
                } else if (isRight) {
                    authorLayoutId = R.layout.layout_widget_author_md_system
                    contentLayoutId = R.layout.layout_widget_content_md_right_system
                } else if (isSiYuanSong) {
                    authorLayoutId = R.layout.layout_widget_author_md_siyuansong
                    contentLayoutId = R.layout.layout_widget_content_md_left_siyuansong
                } else if (isWenKai) {
                    authorLayoutId = R.layout.layout_widget_author_md_wenkai
                    contentLayoutId = R.layout.layout_widget_content_md_left_wenkai
                } else {
                    authorLayoutId = R.layout.layout_widget_author_md_system
                    contentLayoutId = R.layout.layout_widget_content_md_left_system
                }
            }
            6 -> {
                if (align && isSiYuanSong) {
                    authorLayoutId = R.layout.layout_widget_author_lg_siyuansong
                    contentLayoutId = R.layout.layout_widget_content_lg_center_siyuansong
                } else if (align && isWenKai) {
                    authorLayoutId = R.layout.layout_widget_author_lg_wenkai
                    contentLayoutId = R.layout.layout_widget_content_lg_center_wenkai
                } else if (align) {
                    authorLayoutId = R.layout.layout_widget_author_lg_system
                    contentLayoutId = R.layout.layout_widget_content_lg_center_system
                } else if (isRight && isSiYuanSong) {
                    authorLayoutId = R.layout.layout_widget_author_lg_siyuansong
                    contentLayoutId = R.layout.layout_widget_content_lg_right_siyuansong
                } else if (isRight && isWenKai) {
                    authorLayoutId = R.layout.layout_widget_author_lg_wenkai
                    contentLayoutId = R.layout.layout_widget_content_lg_right_wenkai
                } else if (isRight) {
                    authorLayoutId = R.layout.layout_widget_author_lg_system
                    contentLayoutId = R.layout.layout_widget_content_lg_right_system
                } else if (isSiYuanSong) {
                    authorLayoutId = R.layout.layout_widget_author_lg_siyuansong
                    contentLayoutId = R.layout.layout_widget_content_lg_left_siyuansong
                } else if (isWenKai) {
                    authorLayoutId = R.layout.layout_widget_author_lg_wenkai
                    contentLayoutId = R.layout.layout_widget_content_lg_left_wenkai
                } else {
                    authorLayoutId = R.layout.layout_widget_author_lg_system
                    contentLayoutId = R.layout.layout_widget_content_lg_left_system
                }
            }
            7 -> {
                if (isSiYuanSong) {
                    authorLayoutId = R.layout.layout_widget_author_default_siyuansong
                    contentLayoutId = R.layout.layout_widget_content_md_left_siyuansong
                } else if (isWenKai) {
                    authorLayoutId = R.layout.layout_widget_author_default_wenkai
                    contentLayoutId = R.layout.layout_widget_content_md_left_wenkai
                } else {
                    authorLayoutId = R.layout.layout_widget_author_default_system
                    contentLayoutId = R.layout.layout_widget_content_md_left_system
                }
            }
            8 -> {
                if (isSiYuanSong) {
                    authorLayoutId = R.layout.layout_widget_author_default_siyuansong
                    contentLayoutId = R.layout.layout_widget_content_lg_left_siyuansong
                } else if (isWenKai) {
                    authorLayoutId = R.layout.layout_widget_author_default_wenkai
                    contentLayoutId = R.layout.layout_widget_content_lg_left_wenkai
                } else {
                    authorLayoutId = R.layout.layout_widget_author_default_system
                    contentLayoutId = R.layout.layout_widget_content_lg_left_system
                }
            }
            else -> {
                authorLayoutId = R.layout.layout_widget_author_lg_system
                contentLayoutId = R.layout.layout_widget_content_lg_left_system
            }
        }
        
        // 获取字体大小
        val fontSizes = WidgetUtil.fontSizeFor(dataWidget.fontSize, templateId)
        
        // 设置内容视图
        views.removeAllViews(R.id.rl_widget_content_container)
        // The container is emptied first so the freshly inflated content view is its only child,
        // whatever the template layout puts there.
        val contentView = RemoteViews(context.packageName, contentLayoutId)
        contentView.setTextViewText(R.id.tv_widget_content, sentence.content)
        contentView.setTextViewTextSize(R.id.tv_widget_content, TypedValue.COMPLEX_UNIT_DIP, fontSizes)
        views.addView(R.id.rl_widget_content_container, contentView)
        
        // 设置作者视图
        views.removeAllViews(R.id.ll_widget_author_container)
        val authorView = RemoteViews(context.packageName, authorLayoutId)
        // A null or empty source shows the anonymous-author string instead.
        if (sentence.source.isNullOrEmpty()) {
            authorView.setTextViewText(R.id.tv_widget_author, StringUtils.getString(R.string.widget_source_anonymous))
        } else {
            authorView.setTextViewText(R.id.tv_widget_author, sentence.source)
        }
        views.addView(R.id.ll_widget_author_container, authorView)
        
        // 应用颜色
        val colorInt = if (templateId < 4) {
            val colorHex = if (dataWidget.themeIndex != null && dataWidget.themeIndex == 1) "#FFFFFF" else "#000000"
            val color = Color.parseColor(colorHex)
            if (templateId > 1) {
                val likeIconRes = if (dataWidget.themeIndex != null && dataWidget.themeIndex == 1)
                    R.drawable.ic_widget_like_dark else R.drawable.ic_widget_like_light
                authorView.setImageViewResource(R.id.iv_widget_like, likeIconRes)
            }
            color
        } else if (templateId != 7 && templateId != 8) {
            // "top" and "bottom" map directly; any other value, null included, centres the content
            // vertically.
            val gravity = when (dataWidget.textVerticalAlign) {
                "top" -> Gravity.TOP
                "bottom" -> Gravity.BOTTOM
                else -> Gravity.CENTER_VERTICAL
            }
            views.setInt(R.id.rl_widget_content_container, "setGravity", gravity)
            // Color.parseColor throws on a malformed colour string, so textColor must be a valid
            // hex form such as "#RRGGBB".
            Color.parseColor(dataWidget.textColor ?: "#000000")
        } else {
            Color.parseColor("#FFFFFF")
        }
        
        // These colour changes apply to views already added to the container and are still
        // included, because the parent views are sent only later in renderSentenceWidget.
        contentView.setTextColor(R.id.tv_widget_content, colorInt)
        authorView.setTextColor(R.id.tv_widget_author, colorInt)
        
        // For templates other than 7 and 8 the prefix and action icons live in the author layout,
        // so visibility and tint are set on authorView. Templates 7 and 8 carry the icons in the
        // main layout and set them on views instead.
        if (templateId != 7 && templateId != 8) {
            if (sentence.prefix.isNullOrEmpty()) {
                // A missing prefix defaults to the "◎" symbol and takes the same colour as the
                // author text.
                authorView.setTextViewText(R.id.tv_widget_author_prefix, "◎")
            } else {
                authorView.setTextViewText(R.id.tv_widget_author_prefix, sentence.prefix)
            }
            authorView.setTextColor(R.id.tv_widget_author_prefix, colorInt)
            
            // 设置按钮
            if (dataWidget.elementShowSetting == true) {
                authorView.setViewVisibility(R.id.iv_widget_setting, View.VISIBLE)
                authorView.setInt(R.id.iv_widget_setting, "setColorFilter", colorInt)
                val settingUri = String.format("judou://widget/edit?local_id=${dataWidget.localId}")
                // The settings and copy actions pass null for the widget id, while the random
                // action below passes this widget's id.
                WidgetUtil.bindClickAction(context, views, null, size, settingUri, R.id.iv_widget_setting, sentence)
            } else {
                authorView.setViewVisibility(R.id.iv_widget_setting, View.GONE)
            }
            
            if (dataWidget.elementShowCopy == true) {
                authorView.setViewVisibility(R.id.iv_widget_copy, View.VISIBLE)
                authorView.setInt(R.id.iv_widget_copy, "setColorFilter", colorInt)
                WidgetUtil.bindClickAction(context, views, null, size, "judou://widget/copy", R.id.iv_widget_copy, sentence)
            } else {
                authorView.setViewVisibility(R.id.iv_widget_copy, View.GONE)
            }
            
            if (dataWidget.elementShowRandom == true) {
                authorView.setViewVisibility(R.id.iv_widget_random, View.VISIBLE)
                authorView.setInt(R.id.iv_widget_random, "setColorFilter", colorInt)
                WidgetUtil.bindClickAction(context, views, widgetId, size, "judou://widget/random", R.id.iv_widget_random, sentence)
            } else {
                authorView.setViewVisibility(R.id.iv_widget_random, View.GONE)
            }
            
            // The like icon is only shown or hidden here. It has no click binding in this method,
            // and its drawable is set only for templates 2 and 3 above.
            if (dataWidget.elementShowLike == true) {
                authorView.setViewVisibility(R.id.iv_widget_like, View.VISIBLE)
            } else {
                authorView.setViewVisibility(R.id.iv_widget_like, View.GONE)
            }
        } else {
            // Templates 7 and 8 use a fixed author size of 13 dip and 14 dip respectively, instead
            // of one derived from the font-size setting.
            if (templateId == 7) {
                authorView.setTextViewTextSize(R.id.tv_widget_author, TypedValue.COMPLEX_UNIT_DIP, 13f)
            } else {
                authorView.setTextViewTextSize(R.id.tv_widget_author, TypedValue.COMPLEX_UNIT_DIP, 14f)
            }
            
            // Same flag rules as the author-layout branch, but applied to icons in the main
            // layout; no like icon is handled for these templates.
            if (dataWidget.elementShowSetting == true) {
                views.setViewVisibility(R.id.iv_widget_setting, View.VISIBLE)
                views.setInt(R.id.iv_widget_setting, "setColorFilter", colorInt)
                val settingUri = String.format("judou://widget/edit?local_id=${dataWidget.localId}")
                WidgetUtil.bindClickAction(context, views, null, size, settingUri, R.id.iv_widget_setting, sentence)
            } else {
                views.setViewVisibility(R.id.iv_widget_setting, View.GONE)
            }
            
            if (dataWidget.elementShowCopy == true) {
                views.setViewVisibility(R.id.iv_widget_copy, View.VISIBLE)
                views.setInt(R.id.iv_widget_copy, "setColorFilter", colorInt)
                WidgetUtil.bindClickAction(context, views, null, size, "judou://widget/copy", R.id.iv_widget_copy, sentence)
            } else {
                views.setViewVisibility(R.id.iv_widget_copy, View.GONE)
            }
            
            if (dataWidget.elementShowRandom == true) {
                views.setViewVisibility(R.id.iv_widget_random, View.VISIBLE)
                views.setInt(R.id.iv_widget_random, "setColorFilter", colorInt)
                WidgetUtil.bindClickAction(context, views, widgetId, size, "judou://widget/random", R.id.iv_widget_random, sentence)
            } else {
                views.setViewVisibility(R.id.iv_widget_random, View.GONE)
            }
        }
    }

    // 辅助类，用于获取Type
    private class SentenceListType : TypeToken<List<Sentence>>() {}
}
