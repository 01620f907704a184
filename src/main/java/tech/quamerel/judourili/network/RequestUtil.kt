/*
 * Provides one process-wide RequestUtil whose properties are Retrofit service proxies, each
 * created on first read. Two shared Retrofit instances back them: one for the WeChat SNS base URL,
 * and one for the app's API whose client adds the SslHelper TLS settings and SignInterceptor.
 * Upload services are instead built fresh on each call against a base URL the caller gives. Every
 * client uses Gson conversion, the RxJava2 call adapter and 20-second connect, read and write
 * timeouts.
 */
package tech.quamerel.judourili.network

import api.ActivityApi
import api.ArticleService
import api.BannerService
import api.BuzzwordService
import api.CollectionApi
import api.CommentApi
import api.ConfigService
import api.ContributorApi
import api.CoverService
import api.DiaryApi
import api.ErrataApi
import api.FavouriteApi
import api.FindApi
import api.FontApi
import api.LoginService
import api.NotificationApi
import api.PaymentApi
import api.PhotoService
import api.PictureApi
import api.PictureGroupApi
import api.PoemApi
import api.PostApi
import api.ProductApi
import api.ProfileService
import api.ReferenceApi
import api.ReportApi
import api.SearchApi
import api.SentenceApi
import api.UploadService
import api.UploadTokenService
import api.UserContentApi
import api.WidgetApi
import api.AccountService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class RequestUtil {

    companion object {

        /**
         * SYNCHRONIZED makes concurrent first calls to getInstance still construct a single
         * RequestUtil; constructing it builds no client, because every member below is lazy or
         * built per call.
         */
        val lazyInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { RequestUtil() }

        fun getInstance(): RequestUtil {
            return lazyInstance
        }
    }

    /**
     * Plain client with default TLS and no SignInterceptor; mediaApi is the only proxy built on
     * it. Retrofit rejects a base URL whose path does not end in "/", so the trailing slash here
     * is required.
     */
    private val weixinRetrofit: Retrofit by lazy {
        val client = OkHttpClient.Builder()
                .connectTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .writeTimeout(20L, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .build()
        val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl("https://api.weixin.qq.com/sns/")
                .client(client)
                .build()
        retrofit
    }

    /**
     * SignInterceptor is a network interceptor, so it runs once for each network request,
     * including the extra hop of a followed redirect. The base URL comes from the judou.api.base
     * system property on first access, or the default when it is unset; changing the property
     * later has no effect, because the lazy value is cached.
     */
    private val judouRetrofit: Retrofit by lazy {
        val client = OkHttpClient.Builder()
                .sslSocketFactory(SslHelper.getSocketFactory(), SslHelper.getTrustManager())
                .hostnameVerifier(SslHelper.getHostnameVerifier())
                .addNetworkInterceptor(SignInterceptor())
                .connectTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .writeTimeout(20L, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .build()
        val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(System.getProperty("judou.api.base", "https://app.example/api/"))
                .client(client)
                .build()
        retrofit
    }

    /**
     * Kotlin's default lazy is synchronized, so each proxy from here on is created once even if
     * first read from several threads; each is typed by the interface it creates, under the
     * property name written here.
     */
    val profileApi: BannerService by lazy {
        judouRetrofit.create(BannerService::class.java)
    }

    val orderApi: PhotoService by lazy {
        judouRetrofit.create(PhotoService::class.java)
    }

    val loginApi: ConfigService by lazy {
        judouRetrofit.create(ConfigService::class.java)
    }

    val cardApi: CoverService by lazy {
        judouRetrofit.create(CoverService::class.java)
    }

    /**
     * Each call builds a new OkHttpClient and Retrofit, with no SignInterceptor and default TLS,
     * so nothing is cached between calls. baseUrl must end in "/": a path given as .../up fails in
     * Retrofit.Builder, while .../up/ works.
     */
    fun getUploadApi(baseUrl: String): UploadService {
        val client = OkHttpClient.Builder()
                .connectTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .writeTimeout(20L, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .build()
        val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(baseUrl)
                .client(client)
                .build()
        return retrofit.create(UploadService::class.java)
    }

    val paymentApi: UserContentApi by lazy {
        judouRetrofit.create(UserContentApi::class.java)
    }

    /**
     * Its calls go to the WeChat SNS base URL and skip both SignInterceptor and the SslHelper
     * settings.
     */
    val mediaApi: ArticleService by lazy {
        weixinRetrofit.create(ArticleService::class.java)
    }

    val wxPayApi: WidgetApi by lazy {
        judouRetrofit.create(WidgetApi::class.java)
    }

    val buzzwordService: BuzzwordService by lazy {
        judouRetrofit.create(BuzzwordService::class.java)
    }

    val wechatApi: ProfileService by lazy {
        judouRetrofit.create(ProfileService::class.java)
    }

    val accountApi: AccountService by lazy {
        judouRetrofit.create(AccountService::class.java)
    }

    /**
     * Built on judouRetrofit, not weixinRetrofit, so its requests are signed and sent to the app's
     * API base URL.
     */
    val weixinSnsApi: UploadTokenService by lazy {
        judouRetrofit.create(UploadTokenService::class.java)
    }

    val authApi: LoginService by lazy {
        judouRetrofit.create(LoginService::class.java)
    }

    val pushApi: CollectionApi by lazy {
        judouRetrofit.create(CollectionApi::class.java)
    }

    val shareApi: CommentApi by lazy {
        judouRetrofit.create(CommentApi::class.java)
    }

    val likeApi: ContributorApi by lazy {
        judouRetrofit.create(ContributorApi::class.java)
    }

    val feedApi: DiaryApi by lazy {
        judouRetrofit.create(DiaryApi::class.java)
    }

    val commentApi: ErrataApi by lazy {
        judouRetrofit.create(ErrataApi::class.java)
    }

    val searchApi: FavouriteApi by lazy {
        judouRetrofit.create(FavouriteApi::class.java)
    }

    val topicApi: FindApi by lazy {
        judouRetrofit.create(FindApi::class.java)
    }

    val userApi: ActivityApi by lazy {
        judouRetrofit.create(ActivityApi::class.java)
    }

    val rankApi: FontApi by lazy {
        judouRetrofit.create(FontApi::class.java)
    }

    val bannerApi: NotificationApi by lazy {
        judouRetrofit.create(NotificationApi::class.java)
    }

    val messageApi: PaymentApi by lazy {
        judouRetrofit.create(PaymentApi::class.java)
    }

    val followApi: PictureApi by lazy {
        judouRetrofit.create(PictureApi::class.java)
    }

    val reportApi: PoemApi by lazy {
        judouRetrofit.create(PoemApi::class.java)
    }

    val configApi: PostApi by lazy {
        judouRetrofit.create(PostApi::class.java)
    }

    val coverApi: ProductApi by lazy {
        judouRetrofit.create(ProductApi::class.java)
    }

    val uploadTokenApi: ReferenceApi by lazy {
        judouRetrofit.create(ReferenceApi::class.java)
    }

    val notifyApi: ReportApi by lazy {
        judouRetrofit.create(ReportApi::class.java)
    }

    val photoApi: SearchApi by lazy {
        judouRetrofit.create(SearchApi::class.java)
    }

    val tagApi: SentenceApi by lazy {
        judouRetrofit.create(SentenceApi::class.java)
    }

    /**
     * Like every proxy built on judouRetrofit, it shares that instance's client, so connection
     * pool, timeouts and signing are common to all of them.
     */
    val versionApi: PictureGroupApi by lazy {
        judouRetrofit.create(PictureGroupApi::class.java)
    }
}
