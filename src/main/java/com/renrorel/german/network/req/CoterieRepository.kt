/*
 * Wraps space endpoints (membership, renewal, fees, sign-in, QR download, rewards and permissions)
 * as RxJava Observables of Retrofit calls on AppUrlConfig.apiBaseUrl. Most methods forward their
 * arguments unchanged. signIn builds its JSON body by hand, and the permission and dismiss calls
 * first wrap their arguments in request objects. The short functions at the end only delegate to
 * the methods above, so any change in behaviour belongs in those methods.
 */
package com.renrorel.german.network.req

import com.google.gson.JsonObject
import com.renrorel.german.api.request.CheckPermissionBody
import com.renrorel.german.api.request.CheckPermissionsBody
import com.renrorel.german.api.request.CoterieId
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.api.request.UpdatePermissionBody
import com.renrorel.german.api.response.GetWxPayInfoResponse
import com.renrorel.german.api.response.MyLevelResponse
import com.renrorel.german.api.response.PermissionResponse
import com.renrorel.german.api.response.PermissionsResponse
import com.renrorel.german.model.JoinFeeSpace
import com.renrorel.german.model.RenewalModel
import com.renrorel.german.model.SignInModel
import com.renrorel.german.model.po.RewardRecord
import com.renrorel.german.network.RetrofitFactory
import com.renrorel.german.network.api.CoterieApi
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.utils.AppUrlConfig
import io.reactivex.Observable
import java.util.ArrayList
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response

object CoterieRepository {

    private val mockCoterieApi: CoterieApi =
        RetrofitFactory.getRetrofit("https://mock.example/mock/195/api/")
            .create(CoterieApi::class.java)

    /**
     * Built once, when the object is first accessed. Every request method in this object goes
     * through this proxy.
     */
    private var coterieApi: CoterieApi =
        RetrofitFactory.getRetrofit(AppUrlConfig.apiBaseUrl).create(CoterieApi::class.java)

    /**
     * Sends the proxy's renewSpace request for the identifier. The Void body leaves the Response
     * status as the only result a caller can check.
     */
    fun quitCoterie(identifier: String):Observable<Response<Void>> {
        return coterieApi.renewSpace(identifier)
    }

    fun deleteCoterie(identifier: String):Observable<Response<Void>>{
        return coterieApi.terminateSpace(identifier)
    }

    fun archiveCoterie(identifier: String):Observable<Response<Void>> {
        return coterieApi.confirmDeadlineAlert(identifier)
    }

    fun getMyLevel(identifier: String, member_id: String): Observable<Response<MyLevelResponse>> {
        return coterieApi.getMyLevel(identifier, member_id)
    }

    /**
     * The let block returns its last expression, so body is the RequestBody and not the
     * JsonObject; for example, identifier "a1" and memberId "m7" serialise to
     * {"identifier":"a1","member_id":"m7"} with AppUrlConfig.jsonMediaType.
     */
    fun signIn(identifier: String, memberId: String): Observable<Response<SignInModel>> {
        val body = JsonObject().let {
            it.addProperty("identifier", identifier)
            it.addProperty("member_id", memberId)
            RequestBody.create(AppUrlConfig.jsonMediaType, it.toString())
        }

        return coterieApi.signIn(body)

    }

    /**
     * Returns a raw ResponseBody with no Response wrapper, so the subscriber reads the bytes
     * itself and must close the body.
     */
    fun downloadCoterie(id: String): Observable<ResponseBody> {
        return coterieApi.getMemberQrCode(id)
    }

    fun renew(renewalModel: RenewalModel):Observable<Response<BaseResponse>> {
        return coterieApi.submitRenewal(renewalModel)
    }

    fun payJoinFee(joinFeeSpace: JoinFeeSpace): Observable<Response<GetWxPayInfoResponse>> {
        return coterieApi.feeJoinSpace(joinFeeSpace)
    }

    fun getRewardRecords(identifier: String, page: Int, perPage: Int): Observable<Response<RewardRecord>> {
        return coterieApi.getRewardDetail(identifier, page, perPage)
    }

    /**
     * memberId has a default value but comes before permission, so a caller who leaves it out must
     * pass permission by name. The overload that takes Array<String> is chosen by the type of the
     * third argument.
     */
    fun checkPermission(identifier: String,memberId:String? = null, permission: String): Observable<Response<GetPermissionByNameResponse>> {
        return coterieApi.checkPermission(CheckPermissionBody(identifier,memberId,permission))
    }

    /**
     * Sends all the names in one CheckPermissionsBody, so a single request answers for the whole
     * array.
     */
    fun checkPermissions(
        identifier: String,
        memberId: String? = null,
        permissions: Array<String>
    ): Observable<Response<PermissionResponse>> {
        return coterieApi.checkPermissions(
            CheckPermissionsBody(
                identifier,
                memberId,
                permissions
            )
        )
    }


    /**
     * groupId may be null and is passed on as it is.
     */
    fun getPermissions(identifier: String,roleCode: String,groupId: String?): Observable<Response<PermissionsResponse>> {
        return coterieApi.getGroupPermissions(identifier,roleCode,groupId)
    }

    fun updatePermission(body: UpdatePermissionBody): Observable<Response<Void>> {
        return coterieApi.updatePermission(body)
    }

    /**
     * Wraps the list in a CoterieId body and sends it through the proxy's reorderSpaces call.
     */
    fun dismissCoteries(coterieIds: ArrayList<String>): Observable<Response<Void>> {
        return coterieApi.reorderSpaces(CoterieId(coterieIds))
    }

    /*
     * The names callers use (CoterieReq), by the endpoint each call means.
     */
    fun checkPermission(identifier: String, memberId: String? = null, permissions: Array<String>) =
        checkPermissions(identifier, memberId, permissions)

    /**
     * Alias of downloadCoterie, so the caller also gets the raw ResponseBody.
     */
    fun getQRCode(id: String) = downloadCoterie(id)

    /**
     * Alias of archiveCoterie, which sends confirmDeadlineAlert.
     */
    fun confirmDeadline(identifier: String) = archiveCoterie(identifier)
}
