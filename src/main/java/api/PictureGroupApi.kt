/*
 * Retrofit endpoints for picture tool groups, their pictures and a paged list of pure colors, each
 * wrapped in Response. The per_page default is evaluated on every call and falls back to 20 when
 * the config or its globalPerPage is null.
 */
package api

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

import tech.quamerel.judourili.model.ColorBean
import tech.quamerel.judourili.model.PicCateBean
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.util.ConfigUtil

interface PictureGroupApi {

    @GET("v9/tool_groups")
    fun listToolGroups(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<PicCateBean>>

    /**
     * The two ids are separate arguments, one for the path and one for tool_group_id. With no
     * config loaded, listToolGroupPictures(5, 5) requests
     * v9/tool_groups/5/pictures?tool_group_id=5&page=1&per_page=20.
     */
    @GET("v9/tool_groups/{id}/pictures")
    fun listToolGroupPictures(
        @Path("id") toolGroupId: Int,
        @Query("tool_group_id") id: Int,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = ConfigUtil.instanceLazy.config?.globalPerPage ?: 20
    ): Observable<Response<PictureBean>>

    /**
     * Pure colors use a fixed default page size of 100 instead of the configured one.
     */
    @GET("v2/pictures/pure_color")
    fun listPureColors(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 100
    ): Observable<Response<ColorBean>>
}
