package com.renrorel.german.network.api

import com.renrorel.german.ui.home.coterie.live.data.AccessLiveBody
import com.renrorel.german.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.german.ui.home.coterie.live.data.LiveCardRedirectTo
import com.renrorel.german.ui.home.coterie.live.data.LiveEntryResponse
import com.renrorel.german.ui.home.coterie.live.data.LiveListResponse
import com.renrorel.german.ui.home.coterie.live.data.LiveReplayResponse
import com.renrorel.german.ui.home.coterie.live.data.LiveSignInfo
import com.renrorel.german.ui.home.coterie.live.data.ShareLiveResponse
import com.renrorel.german.ui.home.coterie.live.data.SuccessResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 直播相关接口
 */
interface LiveApi {

    /**
     * 进入直播间
     */
    @POST("v3/live/pullInLiveBroadcast")
    fun pullInLiveBroadcast(@Body body: AccessLiveBody): Observable<Response<AccessLiveResponse>>

    /**
     * 获取直播分享页需要的数据
     */
    @GET("v3/live/shareLiveInfo")
    fun getShareLiveInfo(@Query("liveId") liveId: String): Observable<Response<ShareLiveResponse>>

    /**
     * 获取回放 url
     */
    @GET("v3/live/playBackUrl")
    fun getPlaybackUrl(@Query("identifier") identifier: String,
                       @Query("liveId") liveId: String?): Observable<Response<LiveReplayResponse?>?>

    /**
     * 开始直播
     */
    @POST("v3/live/startLive")
    fun startLive(@Body body: RequestBody): Observable<Response<SuccessResponse>>

    /**
     * 直播跳转
     */
    @POST("v3/live/liveRedirect")
    fun liveRedirect(@Body accessLiveBody: AccessLiveBody): Observable<Response<LiveCardRedirectTo?>?>

    /**
     * 获取直播的状态
     */
    @GET("v3/live/liveStatus")
    fun getLiveStatus(@Query("liveId") liveId: String): Observable<Response<AccessLiveResponse>>

    /**
     * 结束直播
     */
    @POST("v3/live/endLive")
    fun endLive(@Body body: RequestBody): Observable<Response<SuccessResponse>>

    /**
     * 报名直播
     */
    @POST("v3/live/signUp")
    fun signUpLive(@Body body: RequestBody): Observable<Response<Void?>?>

    /**
     * 操作直播公告
     */
    @POST("v3/live/operateAnnunciate")
    fun operateAnnunciate(@Body body: RequestBody): Observable<Response<Void?>?>

    /**
     * 直播间禁言(解除禁言)
     */
    @POST("v3/live/forbidden")
    fun forbidViewer(@Body body: RequestBody): Observable<Response<Void?>?>

    /**
     * 直播间踢人
     */
    @POST("v3/live/kickOut")
    fun kickOutViewer(@Body body: RequestBody): Observable<Response<Void?>?>

    /**
     * 操作回放
     */
    @POST("v3/live/operateReplay")
    fun operateReplay(@Body body: RequestBody): Observable<Response<Void?>?>

    /**
     * 获取直播列表
     */
    @POST("v3/live/list")
    fun listLives(@Body body: RequestBody): Observable<Response<LiveListResponse>>

    /**
     * 获取报名信息
     */
    @GET("v3/live/getEnrollInfo")
    fun getEnrollInfo(@Query("liveId") liveId: String): Observable<Response<LiveSignInfo?>?>

    /**
     * 进入社区
     */
    @POST("v3/live/visitCircle")
    fun visitCircle(@Body body: RequestBody): Observable<Response<LiveEntryResponse>>

    /**
     * 关闭直播
     */
    @POST("v3/live/closeLive")
    fun closeLive(@Body body: RequestBody): Observable<Response<SuccessResponse>>

    /**
     * 暂停直播
     */
    @POST("v3/live/pause")
    fun pauseLive(@Body body: RequestBody): Observable<Response<Void?>?>

    /**
     * 播放直播
     */
    @POST("v3/live/play")
    fun playLive(@Body body: RequestBody): Observable<Response<Void?>?>
}
