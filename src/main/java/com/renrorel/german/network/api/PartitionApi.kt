/*
 * Retrofit endpoints for areas: a paged area list, entering one area, and reading an area's
 * activity settings. Each call is keyed by the identifier, and the partition id selects the area.
 */
package com.renrorel.german.network.api

import com.renrorel.german.api.response.AreaDetail
import com.renrorel.german.api.response.AreaListResponse
import com.renrorel.german.model.SpaceActivity
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 专区
 */
interface PartitionApi {
    /**
     * Page and page size go out as strings. When a Kotlin caller leaves out perPage, "25" is sent.
     */
    @GET("v3/prec/partition/partition_list_client")
    fun getAreaList(
        @Query("identifier") identifier: String,
        @Query("page") page: String,
        @Query("per_page") perPage: String = "25"
    ): Observable<Response<AreaListResponse>>

    /**
     * The id is nullable; when it is null, Retrofit sends no partition_id in the query.
     */
    @GET("v3/prec/partition/enter")
    fun enterArea(
        @Query("identifier") identifier: String,
        @Query("partition_id") id: String?
    ): Observable<Response<AreaDetail>>

    /**
     * 获取活动配置
     */
    @GET("v2/spaces/{identifier}/activity")
    fun getSpaceActivity(
        @Path("identifier") identifier: String,
        @Query("partition_id") partitionId: String
    ): Observable<Response<SpaceActivity>>
}
