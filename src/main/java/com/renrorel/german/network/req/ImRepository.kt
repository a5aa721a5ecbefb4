/*
 * Builds one Retrofit group-chat API proxy on AppUrlConfig.apiBaseUrl and hands it out through
 * getImApi, so callers make their own requests on that shared instance.
 */
package com.renrorel.german.network.req

import com.renrorel.german.network.RetrofitFactory
import com.renrorel.german.network.api.GroupChatApi as IMApi
import com.renrorel.german.utils.AppUrlConfig

object ImRepository {

    private val imApi =  RetrofitFactory.getRetrofit(AppUrlConfig.apiBaseUrl).create(
        IMApi::class.java)

    private val mockImApi = RetrofitFactory.getRetrofit("https://mock.example/mock/212/api/").create(
        IMApi::class.java)

    fun getImApi(): IMApi {
        return imApi
    }
}
