package com.allalin.articlelibrary.data.retrofit

import com.allalin.articlelibrary.data.retrofit.model.RegisterModel
import com.allalin.articlelibrary.data.room.models.relation.TWXProjectWithRelations
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

/** The publisher's distribution server. */
interface TWXDistributionPlatformApi {

    /** The project with its collections, items, styles, fonts and durations. */
    @GET("projects/{projectId}/application")
    fun application(
        @Path("projectId") projectId: String,
        @QueryMap baseValues: Map<String, String>,
        @Query("entitlement_token") token: String?
    ): Call<TWXProjectWithRelations>

    /** Registers purchases: a JSON array of {product_identifier, purchased_on, receipt, ...}. */
    @FormUrlEncoded
    @POST("projects/{projectId}/purchases")
    fun purchase(
        @FieldMap baseValues: Map<String, String>,
        @Field("purchases") purchases: String,
        @Path("projectId") projectId: String,
        @Field("app_key") appKey: String
    ): Call<Void>

    /** A gzip of newline-separated analytics events. */
    @Headers("Content-Encoding: gzip")
    @POST("analytics/events")
    fun newAnalytics(@Body events: RequestBody): Call<Void>

    @FormUrlEncoded
    @POST("projects/{projectId}/test-devices")
    fun registerTestDevice(@Path("projectId") projectId: String, @FieldMap baseValues: Map<String, String>): Call<RegisterModel>

    @FormUrlEncoded
    @POST("projects/{projectId}/problems")
    fun reportAProblem(
        @Path("projectId") projectId: String,
        @FieldMap baseValues: Map<String, String>,
        @Field("email") email: String?,
        @Field("description") description: String?,
        @Field("support_id") supportId: String?
    ): Call<Void>

    /** An item's content archive (zip); range asks for the rest of a paused download. */
    @Streaming
    @GET("projects/{projectId}/items/{itemId}/archive")
    fun archive(@Path("projectId") projectId: String, @Path("itemId") itemId: String, @Header("Range") range: String?): Call<ResponseBody>

    @Streaming
    @GET("projects/{projectId}/search.db")
    fun searchDatabase(@Path("projectId") projectId: String): Call<ResponseBody>

    /**
     * name comes without ".html": template "abc" asks for templates/abc.html.
     */
    @Streaming
    @GET("projects/{projectId}/templates/{name}.html")
    fun template(@Path("projectId") projectId: String, @Path("name") name: String): Call<ResponseBody>

    /** A file the server named by its full address (cover images). */
    @Streaming
    @GET
    fun file(@Url url: String): Call<ResponseBody>
}
