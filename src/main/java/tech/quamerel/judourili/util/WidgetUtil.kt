/*
 * These widget helpers send widget lifecycle events to WidgetHandleService, send update requests
 * to the provider classes, read and write widget records off the main thread, fetch sentences over
 * the network, and build the bitmaps and click PendingIntents that a RemoteViews layout uses.
 * Every size table here maps "sm" to a 2x2 layout, "md" to a 4x2 layout and any other key to a 4x3
 * layout. toPixels turns those cell counts into the dimensions that the bitmap helpers draw at.
 * Database loads and saves all follow one path: an Observable subscribed on the io scheduler and
 * observed on the main thread, with a small observer that passes values to onSuccess and errors to
 * onFailure. Requests to the service are Intents told apart by the appWidgetHandleType extra,
 * which is 0, 1 or 2. Widget images are stored as files in a private widgetImg directory and found
 * by file name, so save, load and delete must all use the same name.
 */
package tech.quamerel.judourili.util

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.RemoteViews
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import app.repository.LocalRepository
import functions.MapFunction
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.Sentence
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.model.WidgetDataBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.viewmodel.WidgetViewModel
import tech.quamerel.judourili.widget.HonorWidget2x2Provider
import tech.quamerel.judourili.widget.HonorWidget4x2Provider
import tech.quamerel.judourili.widget.Widget2x2Provider
import tech.quamerel.judourili.widget.Widget4x2Provider
import tech.quamerel.judourili.widget.Widget4x3Provider
import tech.quamerel.judourili.widget.WidgetHandleService

class WidgetUtil {

    companion object {

        /**
         * Any size other than "sm" or "md", including null, resolves to Widget4x3Provider.
         * broadcastWidgetUpdate repeats this table to choose the class it addresses.
         */
        fun getWidgetComponent(context: Context, size: String?): ComponentName {
            return when (size) {
                "sm" -> {
                    ComponentName(context, Widget2x2Provider::class.java)
                }
                "md" -> {
                    ComponentName(context, Widget4x2Provider::class.java)
                }
                else -> {
                    ComponentName(context, Widget4x3Provider::class.java)
                }
            }
        }

        fun handleReceive(context: Context?, intent: Intent?, size: String) {
        }

        /**
         * Starts WidgetHandleService once for each id, with handle type 0 and appWidgetIsRandom
         * false. A null or empty id array starts nothing.
         */
        fun handleUpdate(context: Context?, appWidgetIds: IntArray?, size: String) {
            context ?: return

            appWidgetIds?.forEach { appWidgetId ->
                val intent = Intent(context, WidgetHandleService::class.java)
                intent.putExtra("appWidgetId", appWidgetId)
                intent.putExtra("appWidgetSize", size)
                intent.putExtra("appWidgetIsRandom", false)
                intent.putExtra("appWidgetHandleType", 0)
                // From Android O, a background app has to use startForegroundService, and the
                // started service must then call startForeground within the platform's time limit
                // or the system raises an error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
        }

        /**
         * Only the id and handle type 1 are sent; no size or random flag goes with a delete
         * request.
         */
        fun handleDeleted(context: Context?, appWidgetIds: IntArray?, size: String) {
            context ?: return

            appWidgetIds?.forEach { appWidgetId ->
                val intent = Intent(context, WidgetHandleService::class.java)
                intent.putExtra("appWidgetId", appWidgetId)
                intent.putExtra("appWidgetHandleType", 1)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
        }

        /**
         * Sends the update through broadcastWidgetUpdate, so the provider chosen by size gets an
         * ACTION_APPWIDGET_UPDATE that names only this one widget.
         */
        fun updateWidget(context: Context?, appWidgetId: Int, size: String) {
            context ?: return
            broadcastWidgetUpdate(context, intArrayOf(appWidgetId), size)
        }

        /**
         * Asks the two providers named below to redraw every widget they have placed. It reads
         * their current ids from AppWidgetManager and sends each provider an explicit update
         * broadcast. If a provider has no widgets placed, its broadcast still goes out, with an
         * empty id array.
         */
        fun refreshWidgets(context: Context?) {
            context ?: return

            // 荣耀2x2
            val honor2x2Intent = Intent(context, HonorWidget2x2Provider::class.java)
            honor2x2Intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds2x2: IntArray = appWidgetManager.getAppWidgetIds(
                ComponentName(context, HonorWidget2x2Provider::class.java)
            )
            honor2x2Intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds2x2)
            context.sendBroadcast(honor2x2Intent)

            // 荣耀4x2
            val honor4x2Intent = Intent(context, HonorWidget4x2Provider::class.java)
            honor4x2Intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val appWidgetIds4x2: IntArray = appWidgetManager.getAppWidgetIds(
                ComponentName(context, HonorWidget4x2Provider::class.java)
            )
            honor4x2Intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds4x2)
            context.sendBroadcast(honor4x2Intent)
        }

        /**
         * The explicit component limits the broadcast to the one provider class chosen by size.
         * EXTRA_APPWIDGET_IDS limits which widgets that provider's onUpdate receives.
         */
        private fun broadcastWidgetUpdate(context: Context?, appWidgetIds: IntArray, size: String) {
            context ?: return

            val widgetClass: Class<*> = when (size) {
                "sm" -> {
                    Widget2x2Provider::class.java
                }
                "md" -> {
                    Widget4x2Provider::class.java
                }
                else -> {
                    Widget4x3Provider::class.java
                }
            }

            val intent = Intent(context, widgetClass).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            }
            context.sendBroadcast(intent)
        }

        // Pixel length of a widget spanning the given number of cells
        fun toPixels(size: Int): Int {
            // Each cell counts as 74 dp, less 2 dp overall. So 2 cells give 146 dp, 3 give 220 dp
            // and 4 give 294 dp, and dp2px then scales that to the device density.
            val px = SizeUtils.dp2px(size * 74f - 2)
            return px
        }

        /**
         * Reads the record for widgetId on the io scheduler and delivers it on the main thread as
         * a list of zero or one element. An empty list means no record was found; only a thrown
         * read reaches callback.onFailure.
         */
        fun loadWidgetDataList(
            widgetId: Int?,
            appDBHelper: LocalRepository,
            callback: WidgetViewModel.ResultCallback<List<WidgetDataBean>>
        ) {
            val observer = WidgetDataListObserver(callback)
            Observable.create(WidgetDataSource(appDBHelper, widgetId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer)
        }

        /**
         * Works the same way as loadWidgetDataList, for the WidgetBean record returned by
         * getWidget.
         */
        fun loadWidgetBeanList(
            widgetId: Int?,
            appDBHelper: LocalRepository,
            callback: WidgetViewModel.ResultCallback<List<WidgetBean>>
        ) {
            val observer = WidgetBeanListObserver(callback)
            Observable.create(WidgetBeanSource(appDBHelper, widgetId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer)
        }

        /**
         * Writes bean on the io scheduler and reports true on the main thread once
         * updateWidgetData returns. A failure reaches the callback only if that call throws.
         */
        fun saveWidgetDataAsync(
            bean: WidgetDataBean?,
            appDBHelper: LocalRepository,
            callback: WidgetViewModel.ResultCallback<Boolean>
        ) {
            val observer = BooleanResultObserver(callback)
            Observable.create(WidgetDataSaver(appDBHelper, bean))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer)
        }

        /**
         * Null and the empty string count as equal: (null, "") gives true, while ("a", null) gives
         * false.
         */
        fun stringEqualsOrEmpty(a: String?, b: String?): Boolean {
            return (a ?: "") == (b ?: "")
        }

        /**
         * Null counts as 0, so (null, 0) gives true; equalLongs applies the same rule with 0L.
         */
        fun equalIntegers(value1: Int?, value2: Int?): Boolean {
            return (value1 ?: 0) == (value2 ?: 0)
        }

        fun equalLongs(value1: Long?, value2: Long?): Boolean {
            return (value1 ?: 0L) == (value2 ?: 0L)
        }

        /**
         * If RequestUtil.lazyInstance or wxPayApi is null, the trailing !! throws
         * NullPointerException before any request is made. map sits before observeOn, so only the
         * callback is moved to the main thread.
         */
        fun fetchSentences(
            size: String,
            type: String,
            interval: String,
            source: String,
            templateId: String,
            targetIdText: String?,
            callback: ApiCallback<List<Sentence>>
        ) {
            // 定义一个 Observable<T> 打算把已获取的句子的网络数据返回到订阅者主线程
            val observable: Observable<List<Sentence>> =
                RequestUtil.lazyInstance
                    ?.wxPayApi
                    ?.listDailySentences(
                        size,
                        type,
                        interval,
                        source,
                        templateId,
                        targetIdText
                    )
                    ?.compose(JsonCacheHelper.Cache.cacheTransformer())
                    ?.subscribeOn(Schedulers.io())
                    ?.map<List<Sentence>>(SentenceListMapper)
                    ?.observeOn(AndroidSchedulers.mainThread())!!

            // 定义一个 observer 打算用于在订阅者主线程中回调
            val observer = ApiObserver(callback)

            // 订阅数据，把数据发送到订阅者主线程
            observable.subscribe(observer)
        }

        /**
         * This is the same pipeline as fetchSentences for one sentence, sending VipCountdownHelper.consumeVipTrial()
         * with the request. The value handleData returns replaces the emitted sentence.
         */
        fun fetchSentence(
            size: String,
            type: String,
            templateId: String,
            callback: ApiCallback<Sentence>
        ) {
            // Safe calls skip their argument list, so VipCountdownHelper.consumeVipTrial() runs
            // only when lazyInstance and wxPayApi are both non-null. When it does run, it runs
            // once per call, whether or not the request later succeeds.
            val observable: Observable<Sentence> =
                RequestUtil.lazyInstance
                    ?.wxPayApi
                    ?.getLuckySentence(VipCountdownHelper.consumeVipTrial(), size, type, templateId)
                    ?.compose(JsonCacheHelper.Cache.cacheTransformer())
                    ?.subscribeOn(Schedulers.io())
                    ?.map<Sentence>(SentenceHandleMapper)
                    ?.observeOn(AndroidSchedulers.mainThread())!!
            val observer = ApiObserver(callback)
            observable.subscribe(observer)
        }

        /**
         * This stateless singleton is shared by every fetchSentences call. It hands the list to
         * processSentences, which changes the sentences in place and returns the same list
         * instance.
         */
        private object SentenceListMapper : MapFunction<List<Sentence>, List<Sentence>?> {
            override fun apply(sentences: List<Sentence>): List<Sentence>? {
                return processSentences(sentences)
            }
        }

        /**
         * Unlike the list path, this keeps the value that handleData returns, so the emitted
         * sentence can be a different object from the one received.
         */
        private object SentenceHandleMapper : MapFunction<Sentence, Sentence> {
            override fun apply(sentence: Sentence): Sentence {
                return sentence.handleData()
            }
        }

        /**
         * Values other than 0 and 1 map to "right". getTextVerticalAlign likewise falls back to
         * "bottom", and getFontName to "System".
         */
        fun getTextAlign(value: Int): String {
            return when (value) {
                0 -> "left"
                1 -> "center"
                else -> "right"
            }
        }

        fun getTextVerticalAlign(value: Int): String {
            return when (value) {
                0 -> "top"
                1 -> "middle"
                else -> "bottom"
            }
        }

        fun getFontName(value: Int): String {
            return when (value) {
                1 -> "SourceHanSerifSC-Regular"
                2 -> "LXGWWenKai-Regular"
                else -> "System"
            }
        }

        /**
         * handleData is called only for its effect on each sentence and its return value is
         * discarded, so only changes made to the sentence itself remain. Null or empty input comes
         * back unchanged.
         */
        private fun processSentences(sentences: List<Sentence>?): List<Sentence>? {
            if (sentences == null || sentences.isEmpty())
                return sentences

            for (sentence: Sentence in sentences) {
                sentence.handleData()
            }

            return sentences
        }

        /**
         * A non-null, non-zero size is returned as is, including negative values. Otherwise align
         * picks a default: 1 or 4 gives 12, 2, 5 or 7 gives 14, and null or any other value gives
         * 16.
         */
        fun fontSizeFor(size: Int?, align: Int?): Float {
            if (size != null && size != 0) {
                return size.toFloat()
            }
            return when (align) {
                1, 4 -> 12f
                2, 5, 7 -> 14f
                else -> 16f
            }
        }

        /**
         * Larger text gets fewer lines. Each bound is strict, so for "sm" a size of 12 falls to
         * the next row and yields 4, while 11.9 yields 5. A size of 14 gives 4 lines for "sm", 3
         * for "md" and 5 for any other type, including null.
         */
        fun getMaxLines(typeText: String?, fontSize: Float): Int {
            return if (typeText == "sm") {
                when {
                    fontSize < 12 -> 5
                    fontSize < 15 -> 4
                    fontSize < 18 -> 3
                    else -> 2
                }
            } else if (typeText == "md") {
                when {
                    fontSize < 13 -> 4
                    fontSize < 18 -> 3
                    else -> 2
                }
            } else {
                when {
                    fontSize < 11 -> 7
                    fontSize < 13 -> 6
                    fontSize < 17 -> 5
                    fontSize < 19 -> 4
                    fontSize < 22 -> 3
                    else -> 2
                }
            }
        }

        /**
         * An interval in minutes below 120, or a null one, becomes 720. Example: interval 60
         * becomes 720 minutes, which is 43,200,000 ms. An elapsedTime of 100,000,000 then gives a
         * ratio of about 2.31, rint makes it 2, and with total 5 the index is 2. Math.rint rounds
         * halves to even, so 2.5 gives 2 and 3.5 gives 4. total must be positive, because a
         * remainder by 0 throws ArithmeticException.
         */
        fun calcRotationIndex(interval: Int?, elapsedTime: Long, total: Int): Int {
            val intervalValue = interval?.takeIf { it >= 120 } ?: 720
            val ratio = elapsedTime.toFloat() / ((intervalValue * 60) * 1000)
            return Math.rint(ratio.toDouble()).toFloat().toInt() % total
        }

        /**
         * Binds one of three click actions to viewId, chosen by scheme: a random refresh through
         * WidgetHandleService, a copy request carrying the sentence text, or a launch of the app.
         * Each PendingIntent gets a random request code in 0..10000. The system matches
         * PendingIntents by Intent and request code, not by extras, so differing codes make it
         * unlikely that one binding reuses another's. On a match, FLAG_UPDATE_CURRENT replaces the
         * stored extras.
         */
        fun bindClickAction(
            context: Context?,
            remoteViews: RemoteViews,
            appWidgetIdInt: Int?,
            size: String,
            scheme: String,
            viewId: Int,
            sentence: Sentence?
        ) {
            val randomUpdateClickIntent: Intent
            val copyContentClickIntent: Intent
            var launchIntent: Intent?

            var requestCode: Int?
            if (scheme == "judou://widget/random") {
                // 随机按钮点击
                randomUpdateClickIntent = Intent(context, WidgetHandleService::class.java).apply {
                    // This request differs from the one handleUpdate sends only in
                    // appWidgetIsRandom being true.
                    putExtra("appWidgetId", appWidgetIdInt)
                    putExtra("appWidgetSize", size)
                    putExtra("appWidgetIsRandom", true)
                    putExtra("appWidgetHandleType", 0)
                }
                requestCode = (0..10000).random()
                // FLAG_IMMUTABLE states the mutability explicitly, which Android 12 and later
                // require of every PendingIntent.
                remoteViews.setOnClickPendingIntent(
                    viewId,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        PendingIntent.getForegroundService(
                            context,
                            requestCode,
                            randomUpdateClickIntent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    } else {
                        PendingIntent.getService(
                            context,
                            requestCode,
                            randomUpdateClickIntent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    })
            } else if (scheme == "judou://widget/copy") {
                // 复制内容按钮点击
                copyContentClickIntent = Intent(context, WidgetHandleService::class.java).apply {
                    // A null sentence leaves both text extras null. Handle type 2 is set only in
                    // this branch.
                    putExtra("appWidgetSentenceContent", sentence?.content)
                    putExtra("appWidgetSentenceSource", sentence?.source)
                    putExtra("appWidgetHandleType", 2)
                }
                requestCode = (0..10000).random()
                remoteViews.setOnClickPendingIntent(
                    viewId,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        PendingIntent.getForegroundService(
                            context,
                            requestCode,
                            copyContentClickIntent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    } else {
                        PendingIntent.getService(
                            context,
                            requestCode,
                            copyContentClickIntent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    })
            } else {
                // Starts the app's launcher activity and passes scheme in the "action" extra.
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a widget rather
                // than from an activity.
                val pm = context?.packageManager
                launchIntent = pm?.getLaunchIntentForPackage("tech.quamerel.judourili")
                launchIntent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                launchIntent?.putExtra("action", scheme)
                remoteViews.setOnClickPendingIntent(
                    viewId,
                    PendingIntent.getActivity(
                        context,
                        (0..10000).random(),
                        launchIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
            }
        }

        /**
         * Reads fileName from the widgetImg directory that saveBitmap writes to. A missing file
         * prints its stack trace and returns null, and decodeStream also returns null for data it
         * can't decode.
         */
        fun loadWidgetBitmap(context: Context?, fileName: String): Bitmap? {
            if (context == null)
                return null

            val cw = ContextWrapper(context)
            // getDir creates widgetImg if it does not exist yet, so on a fresh install the lookup
            // finds an empty directory instead of failing.
            val directory = cw.getDir("widgetImg", Context.MODE_PRIVATE)
            var bitmap: Bitmap? = null

            try {
                val fis = FileInputStream(File(directory, fileName))

                bitmap = BitmapFactory.decodeStream(fis)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

            return bitmap
        }

        /**
         * Writes bitmap as PNG and replaces any file of the same name; PNG is lossless, so the
         * quality value of 100 is ignored. Any failure is printed and swallowed, so callers get no
         * signal. The finally block still closes the stream after a failed compress.
         */
        fun saveBitmap(context: Context?, bitmap: Bitmap, fileName: String) {
            if (context == null)
                return

            val cw = ContextWrapper(context)
            val directory = cw.getDir("widgetImg", Context.MODE_PRIVATE)
            val path = File(directory, fileName)
            var out: FileOutputStream? = null

            try {
                out = FileOutputStream(path)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    out?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * A null context or a missing file does nothing, and the result of delete is not checked.
         */
        fun deleteWidgetBitmap(context: Context?, fileName: String) {
            if (context == null)
                return

            val cw = ContextWrapper(context)
            val directory = cw.getDir("widgetImg", Context.MODE_PRIVATE)
            try {
                val f = File(directory, fileName)
                if (f.exists()) {
                    f.delete()
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }

        /**
         * Fills a bitmap matched to size with one colour and 16 dp rounded corners.
         * Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a colour name, and
         * throws IllegalArgumentException for anything else.
         */
        fun createSolidBitmap(size: String?, color: String): Bitmap {
            val shape = GradientDrawable()
            shape.cornerRadius = SizeUtils.dp2px(16f).toFloat()
            shape.setColor(Color.parseColor(color))

            return renderDrawable(shape, size)
        }

        /**
         * Uses the same corners and size handling as createSolidBitmap, but with a linear gradient
         * between two colours. Both colour strings go through Color.parseColor.
         */
        fun createGradientBitmap(size: String?, from: String, to: String, direction: String): Bitmap {
            // 创建GradientDrawable对象
            val gradientDrawable = GradientDrawable()
            gradientDrawable.cornerRadius = SizeUtils.dp2px(16f).toFloat() // 设置圆角，这里设置为16dp

            // 设置渐变颜色
            val colors = intArrayOf(Color.parseColor(from), Color.parseColor(to))
            // Order matters, because index 0 is drawn at the start of the orientation: for "to_t",
            // from sits at the bottom and to at the top. Any direction not listed, including
            // "to_bl", gets TR_BL, which runs from top-right to bottom-left.
            gradientDrawable.colors = colors

            // 设置渐变类型为线性渐变
            gradientDrawable.gradientType = GradientDrawable.LINEAR_GRADIENT

            // 设置渐变方向
            when (direction) {
                "to_t" -> gradientDrawable.orientation = GradientDrawable.Orientation.BOTTOM_TOP
                "to_b" -> gradientDrawable.orientation = GradientDrawable.Orientation.TOP_BOTTOM
                "to_tl" -> gradientDrawable.orientation = GradientDrawable.Orientation.BR_TL
                "to_tr" -> gradientDrawable.orientation = GradientDrawable.Orientation.BL_TR
                "to_br" -> gradientDrawable.orientation = GradientDrawable.Orientation.TL_BR
                "to_l" -> gradientDrawable.orientation = GradientDrawable.Orientation.RIGHT_LEFT
                "to_r" -> gradientDrawable.orientation = GradientDrawable.Orientation.LEFT_RIGHT
                else -> gradientDrawable.orientation = GradientDrawable.Orientation.TR_BL
            }

            // 将GradientDrawable转换为Bitmap
            return renderDrawable(gradientDrawable, size)
        }

        /**
         * A null size is handled like an unknown key and gets the 4x3 dimensions. For "md" the
         * bitmap measures 294 by 146 dp before dp2px.
         */
        private fun renderDrawable(shape: GradientDrawable, size: String?): Bitmap {
            val width: Int
            val height: Int
            if (size != null) {
                when (size) {
                    "sm" -> {
                        width = toPixels(2)
                        height = width
                    }
                    "md" -> {
                        width = toPixels(4)
                        height = toPixels(2)
                    }
                    else -> {
                        width = toPixels(4)
                        height = toPixels(3)
                    }
                }
            } else {
                width = toPixels(4)
                height = toPixels(3)
            }

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // A new GradientDrawable has empty bounds and would draw nothing. Spanning the whole
            // canvas makes the rounded corners meet the bitmap edges.
            shape.setBounds(0, 0, canvas.width, canvas.height)
            shape.draw(canvas)

            return bitmap
        }

        /**
         * Fits any bitmap to the widget size, using the same table as renderDrawable but with no
         * null case. It rounds the result with the same 16 dp radius as the solid and gradient
         * backgrounds.
         */
        fun toWidgetBitmap(bitmap: Bitmap, size: String): Bitmap {
            val round = SizeUtils.dp2px(16f)
            val width: Int
            val height: Int
            when (size) {
                "sm" -> {
                    width = toPixels(2)
                    height = width
                }
                "md" -> {
                    width = toPixels(4)
                    height = toPixels(2)
                }
                else -> {
                    width = toPixels(4)
                    height = toPixels(3)
                }
            }

            return scaleAndRound(bitmap, width, height, round)
        }

        /**
         * Scales x and y independently, so the aspect ratio is not kept. For example, a 600 by 300
         * source fitted to 300 by 300 gets factors 0.5 and 1.0 and is squeezed sideways.
         */
        fun scaleAndRound(bitmap: Bitmap, width: Int, height: Int, round: Int): Bitmap {
            // 缩放
            val scaleWidth = 1.0f * width / bitmap.width
            val scaleHeight = 1.0f * height / bitmap.height
            val matrix = Matrix()
            matrix.setScale(scaleWidth, scaleHeight)
            val scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // 圆角
            val roundedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(roundedBitmap)
            canvas.drawARGB(0, 0, 0, 0)
            val paint = Paint().apply {
                isAntiAlias = true
            }
            val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
            // The opaque rounded rectangle is drawn first as a mask. With SRC_IN, the next draw
            // keeps source pixels only where the mask is, so the corners stay transparent. Setting
            // the mode before drawing the mask would leave an empty bitmap, because SRC_IN over a
            // transparent canvas shows nothing.
            canvas.drawRoundRect(rectF, round.toFloat(), round.toFloat(), paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            val srcRect = Rect(0, 0, width, height)
            canvas.drawBitmap(scaledBitmap, srcRect, srcRect, paint)

            return roundedBitmap
        }

        /**
         * Builds placeholder text for the widget from the string resources for each size key, and
         * gives every result the prefix "◎".
         */
        fun createTemplateSentence(size: String): Sentence {
            val sentence = Sentence()
            when (size) {
                "sm" -> {
                    sentence.content = StringUtils.getString(R.string.widget_template_1_content)
                    sentence.source = StringUtils.getString(R.string.widget_template_1_author)
                }
                "md" -> {
                    sentence.content = StringUtils.getString(R.string.widget_template_2_content)
                    sentence.source= StringUtils.getString(R.string.widget_template_2_author)
                }
                else -> {
                    sentence.content =
                        StringUtils.getString(R.string.widget_template_3_content)
                    sentence.source = StringUtils.getString(R.string.widget_template_3_author)
                }
            }
            sentence.prefix = "◎"

            return sentence
        }

        /**
         * Looks up a system class and its static getOsBrand method by reflection and compares the
         * result with "harmony". invoke ignores the receiver for a static method, so passing the
         * Class object works. A missing class or any call failure is printed and returns false.
         */
        fun isHarmonyOs(): Boolean {
            try {
                val c = Class.forName("com.huawei.system.BuildEx")
                val get = c.getMethod("getOsBrand")
                return "harmony" == get.invoke(c)
            } catch (ignore: Exception) {
                ignore.printStackTrace()
            }
            return false
        }

        /**
         * Runs on the io scheduler. Observable.create sends anything getWidgetData throws to
         * onError, while a missing record produces an empty list rather than an error.
         */
        private class WidgetDataSource(private val appDBHelper: LocalRepository,
                                       private val id: Int?) : ObservableOnSubscribe<List<WidgetDataBean>> {

            override fun subscribe(emitter: ObservableEmitter<List<WidgetDataBean>>) {
                val data: WidgetDataBean? = appDBHelper.getWidgetData(id)
                if (data == null) {
                    emitter.onNext(emptyList())
                } else {
                    emitter.onNext(listOf(data))
                }
                emitter.onComplete()
            }
        }

        /**
         * onSubscribe keeps no Disposable, so once a load starts it runs to completion and reaches
         * callback.
         */
        private class WidgetDataListObserver(private val callback: WidgetViewModel.ResultCallback<List<WidgetDataBean>>) : Observer<List<WidgetDataBean>> {

            override fun onSubscribe(b: Disposable) {}

            override fun onNext(datas: List<WidgetDataBean>) {
                callback.onSuccess(datas)
            }

            override fun onError(e: Throwable) {
                callback.onFailure(e)
            }

            override fun onComplete() {}
        }

        /**
         * Works the same way as WidgetDataSource, reading through getWidget instead.
         */
        private class WidgetBeanSource(private val appDBHelper: LocalRepository,
                                       private val id: Int?) : ObservableOnSubscribe<List<WidgetBean>> {

            override fun subscribe(emitter: ObservableEmitter<List<WidgetBean>>) {
                val data: WidgetBean? = appDBHelper.getWidget(id)
                if (data == null) {
                    emitter.onNext(emptyList())
                } else {
                    emitter.onNext(listOf(data))
                }
                emitter.onComplete()
            }
        }

        private class WidgetBeanListObserver(private val callback: WidgetViewModel.ResultCallback<List<WidgetBean>>) : Observer<List<WidgetBean>> {

            override fun onSubscribe(b: Disposable) {}

            override fun onNext(widgets: List<WidgetBean>) {
                callback.onSuccess(widgets)
            }

            override fun onError(e: Throwable) {
                callback.onFailure(e)
            }

            override fun onComplete() {}
        }

        /**
         * Emits true whenever updateWidgetData returns. Nothing here emits false, so a failure
         * shows up only as onError when the update throws.
         */
        private class WidgetDataSaver(private val appDBHelper: LocalRepository,
                                      private val data: WidgetDataBean?) : ObservableOnSubscribe<Boolean> {

            override fun subscribe(emitter: ObservableEmitter<Boolean>) {
                appDBHelper.updateWidgetData(data)
                emitter.onNext(true)
                emitter.onComplete()
            }
        }

        /**
         * onNext forwards through onResult, and errors go to onFailure. This class is private, so
         * only code inside WidgetUtil can call onResult directly.
         */
        private class BooleanResultObserver(private val callback: WidgetViewModel.ResultCallback<Boolean>) : Observer<Boolean> {

            override fun onSubscribe(b: Disposable) {}

            override fun onNext(b: Boolean) {
                onResult(b)
            }

            fun onResult(b: Boolean) {
                callback.onSuccess(b)
            }

            override fun onError(e: Throwable) {
                callback.onFailure(e)
            }

            override fun onComplete() {}
        }
    }

}
