/*
 * Retrofit declarations for labels inside a space named by identifier: reading, creating,
 * renaming, reordering and unpinning pinned labels, setting their owner, listing members, and
 * switching a partition's label setting. Most paths put the identifier and the label id into the
 * URL, and Retrofit URL-encodes them before substitution. Some reads use v2 paths and others use
 * v3, so pinned labels can be fetched through getPinnedLabels or getPinnedLabelsByQuery at
 * different URLs.
 */
package com.renrorel.german.network.api

import com.renrorel.german.api.request.AreaAddPinnedLabel
import com.renrorel.german.api.request.AreaLabelSet
import com.renrorel.german.api.request.AreaOwnerPinnedLabel
import com.renrorel.german.api.request.AreaPinnedLabelMembers
import com.renrorel.german.api.request.AreaRecordPinnedLabel
import com.renrorel.german.api.request.AreaRenamePinnedLabel
import com.renrorel.german.api.response.LabelResponse
import com.renrorel.german.api.response.RoleMemberResponse
import com.renrorel.german.model.BooleanBody
import com.renrorel.german.model.Label
import com.renrorel.german.model.UnpinTopLabelBody
import com.renrorel.german.ui.base.BaseResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface PinnedLabelApi {

    /**
     * 切换分区的标签设置
     * @param areaLabelSet
     */
    @POST("v3/prec/partition/switch/label_set")
    fun setPartitionLabel(@Body areaLabelSet: AreaLabelSet): Observable<retrofit2.Response<BooleanBody>>

    /**
     * A null partition_id is left out of the query string entirely, so the request then carries
     * only the identifier in the path.
     */
    @GET("v3/topic/{identifier}/pinned_labels")
    fun getPinnedLabels(@Path("identifier") identifier: String,
						@Query("partition_id") partition_id: String?): Observable<Response<LabelResponse>>

    @POST("v3/topic/{identifier}/pinned_labels")
    fun addPinnedLabel(@Path("identifier") identifier: String, @Body areaAddPinnedLabel: AreaAddPinnedLabel):
            Observable<retrofit2.Response<Label>>

    @POST("v3/topic/{identifier}/pinned_labels/{id}/rename")
    fun renamePinnedLabel(@Path("identifier") identifier: String,
                          @Path("id") id: String,
                          @Body areaRenamePinnedLabel: AreaRenamePinnedLabel):
            Observable<retrofit2.Response<Void>>

    /**
     * The Kotlin parameter is named pre_page but is sent under the per_page query key, because the
     * annotation, not the parameter name, decides the key.
     */
    @GET("v2/{identifier}/labels")
    fun getLabelsPage(@Path("identifier") identifier: String,
                      @Query("page") page: String,
                      @Query("per_page") pre_page: String):
            Observable<retrofit2.Response<LabelResponse>>

    @POST("v3/topic/{identifier}/pinned_labels/reorder")
    fun reorderPinnedLabels(@Path("identifier") identifier: String,
                            @Body areaRecordPinnedLabel: AreaRecordPinnedLabel):
            Observable<retrofit2.Response<Void>>

    @GET("v3/topic/{identifier}/pinned_labels/{id}/members")
    fun getPinnedLabelMembers(@Path("identifier") identifier: String,
                              @Path("id") id: String):
            Observable<retrofit2.Response<AreaPinnedLabelMembers>>

    @GET("v2/{identifier}/pinned_labels/{label_id}/members")
    fun getRoleMembers(@Path("identifier") identifier: String,
                       @Path("label_id") label_id: String):
            Observable<retrofit2.Response<RoleMemberResponse>>

    /**
     * Shares its URL with setPinnedLabelOwnerJson. This variant serializes an AreaOwnerPinnedLabel
     * through the converter and expects a Label back, while the other one sends a prebuilt
     * RequestBody.
     */
    @POST("v3/topic/{identifier}/pinned_labels/{id}/set_owner")
    fun setPinnedLabelOwner(@Path("identifier") identifier: String,
                            @Path("id") id: String,
                            @Body areaOwnerPinnedLabel: AreaOwnerPinnedLabel):
            Observable<retrofit2.Response<Label>>

    /**
     * 设置标签负责人
     * @return Observable<Response<BaseResponse>>
     */
    @POST("v3/topic/{identifier}/pinned_labels/{id}/set_owner")
    fun setPinnedLabelOwnerJson(@Path("identifier") identifier: String,
                            @Path("id") id: String,
                            @Body body: RequestBody):
            Observable<retrofit2.Response<BaseResponse>>

    /**
     * Every map entry becomes one query parameter, so callers choose the keys at runtime. For
     * example, mapOf("page" to "1", "per_page" to "20") yields ?page=1&per_page=20.
     */
    @GET("v2/{identifier}/pinned_labels")
    fun getPinnedLabelsByQuery(@Path("identifier") identifier: String,
                               @QueryMap query: Map<String, String>): // 能够明确是 String 参数
            Observable<Response<LabelResponse>>

    /**
     * Unlike addPinnedLabel, the body here is a raw RequestBody, so its encoding and content type
     * are whatever the caller built.
     */
    @POST("v3/topic/{identifier}/labels")
    fun addLabels(@Path("identifier") identifier: String, @Body body: okhttp3.RequestBody): Observable<Response<Label>>

    @POST("v3/topics/updateLabels")
    fun updateTopicLabels(@Body body: okhttp3.RequestBody): Observable<Response<BaseResponse>>

    @POST("v3/topic/{identifier}/pinned_labels/{id}/unpin")
    fun unpinLabel(@Path("identifier") identifier: String, @Path("id") id: String): Observable<retrofit2.Response<UnpinTopLabelBody>>
}
