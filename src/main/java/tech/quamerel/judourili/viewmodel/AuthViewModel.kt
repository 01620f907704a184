package tech.quamerel.judourili.viewmodel

import com.blankj.utilcode.util.TimeUtils
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import java.util.Date
import javax.inject.Inject
import app.repository.LocalRepository
import tech.quamerel.judourili.model.BindInfoBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.PushConfigBean
import tech.quamerel.judourili.model.RegionBean
import tech.quamerel.judourili.model.UploadTokenBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

/**
 * 认证相关 ViewModel。
 *
 * 覆盖登录、注册、第三方绑定与账户资料刷新等用户体系接口。
 */
class AuthViewModel @Inject constructor(private val mAppDBHelper: LocalRepository) : BaseViewModel() {

    /**
     * 补齐 [UserBean] 的派生字段。
     */
    private fun applyUserData(bean: UserBean): UserBean {
        // handleData() changes the bean in place; returning the same instance lets it sit inside
        // map() in the login and profile chains.
        bean.handleData()
        return bean
    }

    /**
     * 验证密码
     * @param password 待验证密码。
     * @param callback 验证结果回调。
     */
    fun verifyPassword(password: String, callback: ApiCallback<BlankBean>) {
        // Every call here follows one pattern: build the request, apply cacheTransformer, then
        // hand results and errors to the callback through ApiObserver.
        RequestUtil.getInstance().accountApi
            .verifyPassword(password)
            .compose(JsonCacheHelper.cacheTransformer<BlankBean>())
            .subscribe(ApiObserver<BlankBean>(callback))
    }

    /**
     * 获取绑定信息
     * @param callback 当前绑定状态回调。
     */
    fun getBindInfo(callback: ApiCallback<BindInfoBean>) {
        RequestUtil.getInstance().accountApi
            .getBindInfo()
            .compose(JsonCacheHelper.cacheTransformer<BindInfoBean>())
            .subscribe(ApiObserver<BindInfoBean>(callback))
    }

    /**
     * 绑定第三方账号
     *
     * @param provider     第三方提供者标识。
     * @param openId       第三方返回的唯一标识。
     * @param unionId      第三方联合标识，可空。
     * @param accessToken  第三方访问令牌，可空。
     * @param nickname     第三方昵称，可空。
     * @param callback     绑定结果回调。
     */
    fun bindAccount(provider: String?, openId: String?, unionId: String?, accessToken: String?
                    , nickname: String?, callback: ApiCallback<BindInfoBean>) {
        // Null arguments become empty strings, so the request always carries every field and an
        // empty value stands for an absent one.
        RequestUtil.getInstance().accountApi
            .bindAccount(provider ?: "", openId ?: "", unionId ?: "", accessToken ?: "", nickname ?: "")
            .compose(JsonCacheHelper.cacheTransformer<BindInfoBean>())
            .subscribe(ApiObserver<BindInfoBean>(callback))
    }

    /**
     * 获取地区列表
     *
     * @param loadLocal 是否优先读取本地缓存。
     * @param callback  地区列表结果回调。
     */
    fun loadRegions(loadLocal: Boolean, callback: ApiCallback<List<RegionBean>>) {
        // The network result is written under the key "region_list". It must match the key read
        // below, or the local copy is never found.
        val apiObservable = RequestUtil.getInstance().accountApi.getRegionList()
            .compose(JsonCacheHelper.cacheTransformer(true, "region_list", mAppDBHelper))
        // With loadLocal set, the callback can fire twice: first with the stored list, then with
        // the fresh one.
        if (loadLocal) {
            // The anonymous subclass keeps the List<RegionBean> element type at runtime despite
            // generic erasure, so the cached JSON parses back into RegionBean items.
            val typeToken = object : TypeToken<List<RegionBean>>() {}
            val obs = JsonCacheHelper.cacheObservable("region_list", mAppDBHelper, typeToken)
            // concat starts the network request only after the cache observable completes. An
            // error from the cache ends the chain before the request is made.
            Observable.concat(obs, apiObservable)
                .subscribe(ApiObserver(callback))
        } else {
            // Without loadLocal, the stored list is never read but is still refreshed by the save
            // transformer.
            apiObservable.subscribe(ApiObserver(callback))
        }
    }

    /**
     * 绑定第三方登录
     *
     * @param type     目标绑定方式标识。
     * @param response 第三方授权结果。
     * @param callback 绑定结果回调。
     */
    fun bindThirdParty(type: String?, response: String?, callback: ApiCallback<BindInfoBean>) {
        RequestUtil.getInstance().accountApi
            .bindThirdParty(type ?: "", response ?: "")
            .compose(JsonCacheHelper.cacheTransformer<BindInfoBean>())
            .subscribe(ApiObserver<BindInfoBean>(callback))
    }

    /**
     * 使用密码登录
     *
     * @param account     账号。
     * @param password    登录密码。
     * @param callback    登录结果回调。
     */
    fun loginWithPassword(account: String?, password: String?, callback: ApiCallback<UserBean>) {
        RequestUtil.getInstance().accountApi
            .loginWithPassword(account ?: "", password ?: "")
            .compose(JsonCacheHelper.cacheTransformer<UserBean>())
            .map { applyUserData(it) }
            .subscribe(ApiObserver<UserBean>(callback))
    }

    /**
     * 登出
     * @param callback 登出结果回调。
     */
    fun logout(callback: ApiCallback<BlankBean>) {
        RequestUtil.getInstance().accountApi
            .logout()
            .compose(JsonCacheHelper.cacheTransformer<BlankBean>())
            .subscribe(ApiObserver<BlankBean>(callback))
    }

    /**
     * 绑定手机号
     *
     * @param mobile   手机号。
     * @param password 登录密码。
     * @param smsCode  短信验证码。
     * @param callback 绑定结果回调。
     */
    fun bindPhone(mobile: String?, password: String?, smsCode: String?, callback: ApiCallback<BindInfoBean>) {
        RequestUtil.getInstance().accountApi
            .bindPhone(mobile ?: "", password ?: "", smsCode ?: "")
            .compose(JsonCacheHelper.cacheTransformer<BindInfoBean>())
            .subscribe(ApiObserver<BindInfoBean>(callback))
    }

    /**
     * 使用验证码登录
     *
     * @param phone         手机号。
     * @param verifiedCode  验证码内容。
     * @param password      登录密码。
     * @param callback      登录结果回调。
     */
    fun loginWithCode(phone: String?, verifiedCode: String?, password: String?,
                      callback: ApiCallback<UserBean>) {
        // applyUserData runs after cacheTransformer, so the callback gets a UserBean whose derived
        // fields are already filled in.
        RequestUtil.getInstance().accountApi
            .loginWithCode(phone ?: "", verifiedCode ?: "", password ?: "")
            .compose(JsonCacheHelper.cacheTransformer<UserBean>())
            .map { applyUserData(it) }
            .subscribe(ApiObserver<UserBean>(callback))
    }

    /**
     * 获取当前登录用户信息
     *
     * @param callback 当前用户信息回调。
     */
    fun fetchCurrentUser(callback: ApiCallback<UserBean>) {
        // Same as the login flow: the profile is passed through applyUserData before it reaches
        // the callback.
        RequestUtil.getInstance().accountApi
            .getCurrentUser()
            .compose(JsonCacheHelper.cacheTransformer<UserBean>())
            .map { applyUserData(it) }
            .subscribe(ApiObserver<UserBean>(callback))
    }

    /**
     * 修改个人资料，为 null 的字段保持不变
     */
    fun updateProfile(avatar: String?, profileBanner: String?, nickname: String?, description: String?,
                      gender: String?, birthday: Date?, callback: ApiCallback<UserBean>) {
        RequestUtil.getInstance().accountApi
            .updateProfile(avatar, profileBanner, nickname, description, gender,
                birthday?.let { TimeUtils.date2String(it, "yyyy-MM-dd'T'HH:mm:ss") })
            .compose(JsonCacheHelper.cacheTransformer<UserBean>())
            .map { applyUserData(it) }
            .subscribe(ApiObserver<UserBean>(callback))
    }

    /**
     * 获取推送配置
     * @param callback 推送配置回调。
     */
    fun loadPushConfig(callback: ApiCallback<PushConfigBean>) {
        RequestUtil.getInstance().accountApi
            .getPushConfig()
            .compose(JsonCacheHelper.cacheTransformer<PushConfigBean>())
            .subscribe(ApiObserver<PushConfigBean>(callback))
    }

    /**
     * 修改密码
     *
     * @param oldPassword  旧密码。
     * @param password     新密码。
     * @param verifiedCode 校验验证码。
     * @param phone        手机号。
     * @param email        邮箱。
     * @param callback     修改结果回调。
     */
    fun changePassword(oldPassword: String?, password: String?, verifiedCode: String?,
                       phone: String?, email: String?, callback: ApiCallback<BlankBean>) {
        // All five fields are always sent. Which of oldPassword, verifiedCode, phone or email the
        // server checks is not decided here, so unused ones go out as empty strings.
        RequestUtil.getInstance().accountApi
            .changePassword(oldPassword ?: "", password ?: "", verifiedCode ?: "", phone ?: "", email ?: "")
            .compose(JsonCacheHelper.cacheTransformer<BlankBean>())
            .subscribe(ApiObserver<BlankBean>(callback))
    }

    /**
     * 发送验证码
     *
     * @param areaCode     区号。
     * @param mobile       手机号。
     * @param sendReason   发送场景标识。
     * @param callback     发送结果回调。
     */
    fun sendVerificationCode(areaCode: String?, mobile: String?, sendReason: String?
                             , callback: ApiCallback<BlankBean>) {
        RequestUtil.getInstance().accountApi
            .sendVerificationCode(areaCode ?: "", mobile ?: "", sendReason ?: "")
            .compose(JsonCacheHelper.cacheTransformer<BlankBean>())
            .subscribe(ApiObserver<BlankBean>(callback))
    }

    /**
     * 绑定授权账号
     *
     * @param type        授权方式标识。
     * @param id          授权账号标识。
     * @param accessToken 访问令牌。
     * @param callback    绑定结果回调。
     */
    fun bindOauth(type: String?, id: String?, accessToken: String?,
                   callback: ApiCallback<BindInfoBean>) {
        RequestUtil.getInstance().accountApi
                .bindOauth(type ?: "", id ?: "", accessToken ?: "")
                .compose(JsonCacheHelper.cacheTransformer<BindInfoBean>())
                .subscribe(ApiObserver<BindInfoBean>(callback))

    }

    /**
     * 用户注册
     *
     * @param phone        手机号。
     * @param verifiedCode 验证码。
     * @param password     登录密码。
     * @param callback 注册结果回调。
     */
    fun registerUser(phone: String?, verifiedCode: String?, password: String?,
                     callback: ApiCallback<UserBean>) {
        // The registered user goes through applyUserData like the login results.
        RequestUtil.getInstance().accountApi
                .registerUser(phone ?: "", verifiedCode ?: "", password ?: "")
                .compose(JsonCacheHelper.cacheTransformer<UserBean>())
                .map { applyUserData(it) }
                .subscribe(ApiObserver<UserBean>(callback))

    }

    /**
     * 重置密码
     * @param areaCode     区号。
     * @param phone        手机号。
     * @param verifiedCode 验证码。
     * @param password     新密码。
     * @param callback 重置结果回调。
     */
    fun resetPassword(areaCode: String?, phone: String?, verifiedCode: String?, password: String?,
                      callback: ApiCallback<BlankBean>) {
        RequestUtil.getInstance().accountApi
                .resetPassword(areaCode ?: "", phone ?: "", verifiedCode ?: "", password ?: "")
                .compose(JsonCacheHelper.cacheTransformer<BlankBean>())
                .subscribe(ApiObserver<BlankBean>(callback))

    }

    /**
     * 解绑账号
     * @param account 账号标识。
     * @param callback 解绑结果回调。
     */
    fun unbindAccount(account: String?, callback: ApiCallback<BlankBean>) {
        RequestUtil.getInstance().accountApi
                .unbindAccount(account ?: "")
                .compose(JsonCacheHelper.cacheTransformer<BlankBean>())
                .subscribe(ApiObserver<BlankBean>(callback))

    }

    /**
     * 注册账号
     *
     * @param account      账号。
     * @param verifiedCode 验证码。
     * @param password     登录密码。
     * @param nickname     昵称。
     * @param gender       性别。
     * @param birthday     出生日期。
     * @param callback 注册结果回调。
     */
    fun register(account: String?, verifiedCode: String?, password: String?,
                 nickname: String?, gender: String?, birthday: Date?, callback: ApiCallback<UserBean>) {
        // Unlike the other calls, arguments reach register() without the empty-string fallback, so
        // nulls, including a null birthday, are passed on unchanged.
        RequestUtil.getInstance().accountApi
                .register(account, verifiedCode, password, nickname, gender,
                    birthday?.let { TimeUtils.date2String(it, "yyyy-MM-dd'T'HH:mm:ss") })
                .compose(JsonCacheHelper.cacheTransformer<UserBean>())
                .map { applyUserData(it) }
                .subscribe(ApiObserver<UserBean>(callback))

    }

    /**
     * 验证验证码
     *
     * @param areaCode      区号。
     * @param mobile        手机号。
     * @param verifiedCode  验证码内容。
     * @param callback 校验结果回调。
     */
    fun verifyCode(areaCode: String?, mobile: String?, verifiedCode: String?
                   , callback: ApiCallback<BlankBean>) {
        RequestUtil.getInstance().accountApi
                .verifyCode(areaCode ?: "", mobile ?: "", verifiedCode ?: "")
                .compose(JsonCacheHelper.cacheTransformer<BlankBean>())
                .subscribe(ApiObserver<BlankBean>(callback))

    }

    /**
     * 绑定微信号
     *
     * @param accessToken 微信授权码。
     * @param openId      微信 openId。
     * @param callback    绑定结果回调。
     */
    fun bindWechat(accessToken: String?, openId: String?, callback: ApiCallback<BindInfoBean>) {
        RequestUtil.getInstance().accountApi
                .bindWechat(accessToken ?: "", openId ?: "")
                .compose(JsonCacheHelper.cacheTransformer<BindInfoBean>())
                .subscribe(ApiObserver<BindInfoBean>(callback))

    }

    /**
     * 使用手机验证码登录
     *
     * @param phone        手机号。
     * @param verifiedCode 验证码内容。
     * @param callback     登录结果回调。
     */
    fun loginWithSms(phone: String?, verifiedCode: String?, callback: ApiCallback<UserBean>) {
        RequestUtil.getInstance().accountApi
                .loginWithSms(phone ?: "", verifiedCode ?: "")
                .compose(JsonCacheHelper.cacheTransformer<UserBean>())
                .map { applyUserData(it) }
                .subscribe(ApiObserver<UserBean>(callback))

    }

    /**
     * 获取上传 Token
     *
     * @param action      业务操作标识。
     * @param kind        资源类型标识。
     * @param file        文件标识。
     * @param addWatermark 水印参数。
     * @param callback    Token 信息回调。
     */
    fun fetchToken(action: String?, kind: String?, file: String?, addWatermark: String?,
                   callback: ApiCallback<UploadTokenBean>) {
        // This request goes to mediaApi, not accountApi. All four parameters fall back to empty
        // strings when null.
        RequestUtil.getInstance().mediaApi
                .fetchToken(action ?: "", kind ?: "", file ?: "", addWatermark ?: "")
                .compose(JsonCacheHelper.cacheTransformer<UploadTokenBean>())
                .subscribe(ApiObserver<UploadTokenBean>(callback))

    }

    /**
     * 绑定邮箱
     *
     * @param email        邮箱地址。
     * @param verifiedCode 验证码。
     * @param callback     绑定结果回调。
     */
    fun bindEmail(email: String?, verifiedCode: String?, callback: ApiCallback<BindInfoBean>) {
        RequestUtil.getInstance().accountApi
                .bindEmail(email ?: "", verifiedCode ?: "")
                .compose(JsonCacheHelper.cacheTransformer<BindInfoBean>())
                .subscribe(ApiObserver<BindInfoBean>(callback))

    }

    /**
     * 使用第三方账号登录
     *
     * @param type         第三方提供者标识。
     * @param accessToken  第三方令牌或授权码。
     * @param callback     登录结果回调。
     */
    fun loginWithThirdParty(type: String?, accessToken: String?, callback: ApiCallback<UserBean>) {
        // The third-party login result is also run through applyUserData before delivery.
        RequestUtil.getInstance().accountApi
                .loginWithThirdParty(type ?: "", accessToken ?: "")
                .compose(JsonCacheHelper.cacheTransformer<UserBean>())
                .map { applyUserData(it) }
                .subscribe(ApiObserver<UserBean>(callback))
    }
}
