/*
 * Declares search endpoints scoped to an identifier, plus one global search over spaces, each
 * returning an RxJava Observable of a retrofit2 Response. Paging values are passed as strings
 * under page and per_page, and filters typed String? are left out of the URL when null.
 */
package com.renrorel.german.network.api

import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.api.response.CoterieSearchResponse
import com.renrorel.german.api.response.LabelResponse
import com.renrorel.german.api.response.SpaceListResponse
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import java.util.HashMap

interface SearchApi {

    /**
     * labels_count is required and passed as a string, while a null partitionId omits
     * partition_id.
     */
    @GET("v2/{identifier}/search")
    fun searchCoterie(@Path("identifier") identifier: String,
                      @Query("value") search: String,
                      @Query("labels_count") labelsCount: String,
                      @Query("partition_id") partitionId: String?): Observable<Response<CoterieSearchResponse>>

    /**
     * tid is the only nullable filter here. page and per_page are strings, so callers format the
     * numbers themselves.
     */
    @GET("v2/{identifier}/members/search")
    fun searchMembers(@Path("identifier") identifier: String,
                      @Query("page") page: String,
                      @Query("per_page") perPage: String,
                      @Query("value") value: String,
                      @Query("tid") tid: String?): Observable<Response<AllUserResponse>>

    /**
     * Returns the same CoterieSearchResponse as searchCoterie but takes all of its filters through
     * options.
     */
    @GET("v2/{identifier}/topics/search")
    fun searchTopics(@Path("identifier") identifier: String, @QueryMap options: HashMap<String, String>): Observable<Response<CoterieSearchResponse>>

    /**
     * Because partitionId defaults to null, callers may leave it out, and Retrofit then sends no
     * partition_id.
     */
    @GET("v2/{identifier}/labels/search")
    fun searchLabel(@Path("identifier") identifier: String,
                    @Query("page") page: String,
                    @Query("per_page") perPage: String,
                    @Query("value") value: String,
                    @Query("partition_id") partitionId: String? = null): Observable<Response<LabelResponse>>

    @GET("v2/search/spaces")
    fun searchSpaces(@Query("value") value: String,
                     @Query("page") page: String): Observable<Response<SpaceListResponse>>

}
