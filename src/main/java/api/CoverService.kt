/*
 * Retrofit calls for tasks, credits, exchanges and redeem codes. The actions (completing a task,
 * exchanging, redeeming) reply with BlankBean, so a new balance has to be read back with
 * getCredits.
 */
package api

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.CreditsBean
import tech.quamerel.judourili.model.CreditsDetailBean
import tech.quamerel.judourili.model.ExchangeBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.TasksBean
import tech.quamerel.judourili.util.ConfigUtil

/**
 * Task, credit and redeem-code endpoints.
 */
interface CoverService {

    /**
     * Returns all tasks in one TasksBean, not as a paged list.
     */
    @GET("v2/tasks")
    fun getTasks(): Observable<TasksBean>

    /**
     * Reports a task as done.
     */
    @POST("v2/tasks/{task_id}/complete")
    fun task(@Path("task_id") taskId: Int): Observable<BlankBean>

    /**
     * Spends credits on an exchange item.
     */
    @POST("v2/exchanges/{exchange_id}/exchange")
    fun completeTask(@Path("exchange_id") taskId: Long): Observable<BlankBean>

    /**
     * The only action here with a form body; task and completeTask post no fields.
     */
    @FormUrlEncoded
    @POST("v2/redeem_codes/redeem")
    fun submitCode(@Field("code") code: String): Observable<BlankBean>

    /**
     * Paged like getCreditsDetails: per_page defaults to globalPerPage, or 20 when no config is
     * loaded, computed on each call.
     */
    @GET("v2/exchanges")
    fun getExchanges(@Query("page") page: Int,
                     @Query("per_page") perPage: Int = ConfigUtil.getInstance().config?.globalPerPage ?: 20): Observable<Response<ExchangeBean>>

    @GET("v2/credits/details")
    fun getCreditsDetails(@Query("page") page: Int,
                          @Query("per_page") perPage: Int = ConfigUtil.getInstance().config?.globalPerPage ?: 20): Observable<Response<CreditsDetailBean>>

    @GET("v2/credits")
    fun getCredits(): Observable<CreditsBean>
}
