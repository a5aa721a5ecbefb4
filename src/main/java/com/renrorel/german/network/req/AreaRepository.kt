/*
 * Exposes the area list, activity and detail requests as RxJava Observables through one Retrofit
 * AreaApi proxy, which is built on AppUrlConfig.apiBaseUrl when the object is first accessed. Each
 * method passes its arguments unchanged to one proxy method and returns the wrapped Response, so
 * callers can read the HTTP status as well as the parsed body.
 */
package com.renrorel.german.network.req

import com.renrorel.german.api.response.AreaDetail
import com.renrorel.german.api.response.AreaListResponse
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.network.RetrofitFactory
import com.renrorel.german.network.api.PartitionApi as AreaApi
import com.renrorel.german.utils.AppUrlConfig
import io.reactivex.Observable
import retrofit2.Response

object AreaRepository {

    private var areaApi: AreaApi =
        RetrofitFactory.getRetrofit(AppUrlConfig.apiBaseUrl).create(AreaApi::class.java)

    fun getAreaList(identifier: String, page: String): Observable<Response<AreaListResponse>> {
        return areaApi.getAreaList(identifier, page)
    }

    fun getAreaActivity(
        identifier: String,
        partitionId: String
    ): Observable<Response<SpaceActivity>> {
        return areaApi.getSpaceActivity(identifier, partitionId)
    }

    /**
     * The detail request goes through the proxy's enterArea call.
     */
    fun getAreaDetail(identifier: String, partitionId: String): Observable<Response<AreaDetail>> =
        areaApi.enterArea(identifier, partitionId)


}
