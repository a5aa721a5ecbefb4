/*
 * Wraps the circle endpoints of CoterieApi in one repository: each method turns its arguments into
 * a query map or a Gson JsonObject body, calls one API method, then applies the network scheduler
 * transformer and composes handleResponse onto the returned Observable. The API object is taken
 * lazily from the Kodein container reached through MyApp.instance, so no lookup happens until the
 * first request is built. Methods keep no state between calls and never subscribe themselves; the
 * caller subscribes to start the request. Some calls pass the identifier and true to
 * handleResponse, some pass the identifier alone, and some pass nothing.
 */
package com.renrorel.german.ui.home.coterie.feed.viewmodel.repository

import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.api.http.UrlParseResponse
import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.api.response.CategoriesResponse
import com.renrorel.german.api.response.CheckCodeResponse
import com.renrorel.german.api.response.CoterieColorResponse
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.api.response.JoinSpaceResponse
import com.renrorel.german.api.response.ReJoinPaySpaceResponse
import com.renrorel.german.api.response.ReplyMessage
import com.renrorel.german.api.response.ReplyMessagesResponse
import com.renrorel.german.api.response.ReportResponse
import com.renrorel.german.api.response.SpaceListResponse
import com.renrorel.german.model.Apply
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.UserId
import com.renrorel.german.network.api.CoterieApi
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBody
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBodyApplied
import com.renrorel.german.network.api.string2RequestBody as stringToRequestBody
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.getUrlType
import io.reactivex.Observable
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

/**
 * Has a no-argument constructor; its only dependency arrives through KodeinAware rather than
 * through constructor parameters, so it can be created anywhere once the application instance
 * exists.
 */
class CoterieRepository : KodeinAware {
    override val kodein: Kodein by closestKodein(MyApp.instance)

    /**
     * Delegated with instance(), so the CoterieApi binding is looked up on first access to this
     * property, not when the repository is constructed.
     */
    private val coterieApi: CoterieApi by instance()

    /**
     * 编辑圈子加入模式
     */
    fun joinCoterie(identifier: String, joinMode: String, question: String?): Observable<Void> {
        // The identifier travels both as the path argument of setJoinMode and inside the body.
        val param = JsonObject()
        param.addProperty("identifier", identifier)
        param.addProperty("join_mode", joinMode)
        // The question is nested as {"content": question} and added only when non-null, e.g.
        // question "why join" gives {"identifier": id, "join_mode": mode, "question": {"content":
        // "why join"}}; a null question leaves the key out entirely.
        if (question != null) {
            val mm = JsonObject()
            mm.addProperty("content", question)
            param.add("question", mm)
        }
        val requestBody = param.jsonToRequestBody()
        return coterieApi.setJoinMode(identifier, requestBody).applyNetSchedulers()
            .compose(handleResponse(identifier, true))
    }

    /**
     * A plain read: only the identifier is sent, as the path argument, with no body.
     */
    fun getCoterie(identifier: String): Observable<Coterie> {
        return coterieApi.getSpace(identifier).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * 重命名
     */
    fun renameCoterie(identifier: String, name: String): Observable<Coterie> {
        // The body repeats the identifier next to the new name; updateSpace also receives the
        // identifier as its own argument.
        val param = JsonObject()
        param.addProperty("identifier", identifier)
        param.addProperty("name", name)
        val requestBody = param.jsonToRequestBody()
        return coterieApi.updateSpace(identifier, requestBody).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * 退出圈子
     */
    fun quitCoterie(identifier: String): Observable<Void> {
        // existSpace takes no path argument, so the identifier exists only in this body.
        val param = JsonObject()
        param.addProperty("identifier", identifier)
        val requestBody = param.jsonToRequestBody()
        return coterieApi.existSpace(requestBody).applyNetSchedulers()
            .compose(handleResponse(identifier, true))
    }

    /**
     * 删除圈子
     */
    fun deleteCoterie(identifier: String): Observable<Void> {
        // Builds the {"identifier": identifier} body inline through the block form of the
        // JSON-to-body conversion instead of a separate local.
        return coterieApi.destroySpace(JsonObject().jsonToRequestBodyApplied { addProperty("identifier", identifier) })
            .applyNetSchedulers()
            .compose(handleResponse(identifier, true))
    }

    /**
     * 删除我在圈子中的头像
     */
    fun deleteAvatar(identifier: String): Observable<Void> {
        // Same body shape as deleteCoterie, sent to destroyAvatar.
        return coterieApi.destroyAvatar(JsonObject().jsonToRequestBodyApplied { addProperty("identifier", identifier) })
            .applyNetSchedulers()
            .compose(handleResponse(identifier, true))
    }

    /**
     * 更新圈子设置：引导确认、预览范围与标签选项
     */
    fun updateCoterieSettings(
        identifier: String,
        guideConfirmed: Boolean?,
        previewType: String?,
        mustPinnedLabel: Boolean?,
        allowCustomLabel: Boolean?
    ): Observable<Void> {
        // Only the non-null arguments add keys, so a call with all four options null sends an
        // empty object to setBoolOption.
        val param = JsonObject()
        // The flag's value is never read: any non-null guideConfirmed, false included, adds
        // "guide_confirmed": "1".
        guideConfirmed?.let {
            param.addProperty("guide_confirmed", "1")
        }
        previewType?.let {
            // previewType sets two string flags together: "all" gives preview_all "1" and read
            // "0", "top10" gives preview_all "0" and read "1", and any other string, e.g. "none",
            // gives "0" for both.
            when (it) {
                "all" -> {
                    param.addProperty("preview_all", "1")
                    param.addProperty("read", "0")
                }
                "top10" -> {
                    param.addProperty("preview_all", "0")
                    param.addProperty("read", "1")
                }
                else -> {
                    param.addProperty("read", "0")
                    param.addProperty("preview_all", "0")
                }
            }
        }
        // These two are added as JSON booleans, unlike the "0"/"1" strings used for the preview
        // and guide flags above.
        mustPinnedLabel?.let {
            param.addProperty("must_pinned_label", it)
        }
        allowCustomLabel?.let {
            param.addProperty("allow_custom_label", it)
        }
        return coterieApi.setBoolOption(identifier, param.jsonToRequestBody()).applyNetSchedulers()
            .compose(handleResponse(identifier, true))
    }

    /**
     * 获取圈子成员列表
     */
    fun getCoterieUsers(
        identifier: String,
        page: Int,
        filter: String?,
        sort: String?,
        perPage: String?,
        tid: String?
    ): Observable<AllUserResponse> {
        // page is always sent, while every other key appears only when its argument is non-null;
        // e.g. page 2, sort "asc", perPage "20", filter and tid null give {page: "2", sort: "asc",
        // per_page: "20"}.
        val queryMap = HashMap<String, String>()
        queryMap["page"] = "$page"

        if (tid != null)
            queryMap["tid"] = "$tid"

        if (filter != null)
            queryMap["filter"] = filter.toString()

        if (sort != null)
            queryMap["sort"] = sort.toString()

        if (perPage != null)
            queryMap["per_page"] = perPage.toString()

        return coterieApi.getMembers(identifier, queryMap)
            .applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * 邀请新成员
     */
    fun inviteMember(identifier: String): Observable<Void> {
        // Sends {"identifier": identifier} to existSpace, the same endpoint and body shape used by
        // quitCoterie.
        return coterieApi.existSpace(JsonObject().jsonToRequestBodyApplied { addProperty("identifier", identifier) })
            .applyNetSchedulers()
            .compose(handleResponse(identifier, true))
    }

    /**
     * 获取推荐圈子列表
     */
    fun getSpaceList(): Observable<SpaceListResponse> {
        // Takes no arguments, so handleResponse gets no identifier.
        return coterieApi.getRecommendedSpaces().applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 获取用户信息
     */
    fun getUserInfo(identifier: String, isRecommendFrom: Boolean, inviterId: String?): Observable<UserInfo> {
        // Calls freeJoinSpace with the identifier in the path; if the caller is not from the
        // recommended list and has no inviter, the body is an empty object.
        val param = JsonObject()
        if (isRecommendFrom) {
            param.addProperty("from", "recommented_list")
        }
        // inviterId is added only when non-null; an empty string is still sent.
        inviterId?.let {
            param.addProperty("inviter_id", inviterId)
        }
        return coterieApi.freeJoinSpace(identifier, param.jsonToRequestBody()).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * 重新加入收费圈子
     */
    fun rejoinPaidSpace(identifier: String): Observable<ReJoinPaySpaceResponse> {
        // No body: the identifier alone selects the space to rejoin.
        return coterieApi.rejoinSpace(identifier).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * 发回复申请
     */
    fun postMessage(
        identifier: String,
        content: String,
        isRecommendFrom: Boolean,
        inviterId: String?
    ): Observable<Void> {
        // For example, identifier "s1", content "hi", from the recommended list with inviter "7"
        // gives {"identifier": "s1", "content": "hi", "from": "recommented_list", "inviter_id":
        // "7"}.
        val param = JsonObject()
        param.addProperty("identifier", identifier)
        param.addProperty("content", content)
        if (isRecommendFrom) {
            param.addProperty("from", "recommented_list")
        }
        inviterId?.let {
            param.addProperty("inviter_id", inviterId)
        }
        return coterieApi.addApplyJoin(param.jsonToRequestBody())
            .applyNetSchedulers()
            .compose(handleResponse(identifier, true))
    }

    /**
     * 发送验证消息
     */
    fun sendMessage(
        identifier: String,
        content: String,
        isRecommendFrom: Boolean,
        inviterId: String?
    ): Observable<Void> {
        // Builds the same keys as the four-argument postMessage and posts them to the same
        // addApplyJoin endpoint.
        val param = JsonObject()
        param.addProperty("identifier", identifier)
        param.addProperty("content", content)
        if (isRecommendFrom) {
            param.addProperty("from", "recommented_list")
        }
        inviterId?.let {
            param.addProperty("inviter_id", inviterId)
        }
        return coterieApi.addApplyJoin(param.jsonToRequestBody())
            .applyNetSchedulers()
            .compose(handleResponse(identifier, true))
    }

    /**
     * 设置收费加入方式
     */
    fun payToJoinCoterie(
        identifier: String,
        joinMode: String,
        amount: String?,
        mode: String?,
        refund: String,
        question: String?
    ): Observable<Void> {
        // join_fee is always attached, even when amount and mode are null; Gson stores a null
        // string from addProperty as a JSON null member rather than omitting the key.
        val param = JsonObject()
        param.addProperty("identifier", identifier)
        param.addProperty("join_mode", joinMode)
        val mma = JsonObject()
        mma.addProperty("amount", amount)
        mma.addProperty("mode", mode)
        mma.addProperty("refund", refund)
        param.add("join_fee", mma)
        // question is nested the same way as in joinCoterie and left out when null.
        if (question != null) {
            val mm = JsonObject()
            mm.addProperty("content", question)
            param.add("question", mm)
        }
        val requestBody = param.jsonToRequestBody()
        // Unlike most of the write calls here, handleResponse gets only the identifier, without
        // the true flag.
        return coterieApi.setJoinFee(identifier, requestBody).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * 批量获取用户信息
     */
    fun getUsersByIds(identifier: String, idList: List<String>): Observable<AllUserResponse> {
        // The id list is wrapped in UserId and serialized with the shared AppConfig.GSON instance
        // into a string body, rather than going through a JsonObject like the other methods.
        val userId = UserId(idList)
        val json = AppConfig.GSON.toJson(userId)
        val body = json.stringToRequestBody()
        return coterieApi.setCoAdmins(identifier, body).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * 从推荐列表进入圈子
     */
    fun getRecommendedCoterieDetail(
        identifier: String,
        isRecommendFrom: Boolean
    ): Observable<CoterieDetailResponse> {
        // from is "recommented_list" for a recommended entry and null otherwise; the null is
        // handed to enterSpaceFrom as is.
        val from = if (isRecommendFrom) {
            "recommented_list"
        } else null
        return coterieApi.enterSpaceFrom(identifier, from).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * 发送申请回复
     */
    fun postMessage(identifier: String, content: String): Observable<ReplyMessage> {
        // This overload puts its identifier under "id", not "identifier", and passes nothing to
        // handleResponse; it posts to getApplyReplies and returns the created ReplyMessage.
        val param = JsonObject()
        param.addProperty("id", identifier)
        param.addProperty("content", content)
        return coterieApi.getApplyReplies(param.jsonToRequestBody()).applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 获取回复列表
     */
    fun getReplyMessages(identifier: String): Observable<ReplyMessagesResponse> {
        // The identifier is passed straight through as the path value; no body is built.
        return coterieApi.getApplyReplyList(identifier).applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 获取成员申请记录
     */
    fun getMemberApply(identifier: String, memberId: String): Observable<Apply> {
        // Both values are passed straight through; handleResponse gets no identifier here.
        return coterieApi.getMemberApply(identifier, memberId).applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 获取申请信息
     */
    fun getApply(applyId: String): Observable<Apply> {
        // Looks up a single apply record by its own id, with no space identifier.
        return coterieApi.getApplyInfo(applyId).applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 通过申请
     */
    fun agreeApply(identifier: String): Observable<Void> {
        // Posts {"id": identifier} to deleteJoinRequest, the same request deleteApply builds.
        return coterieApi.deleteJoinRequest(JsonObject().jsonToRequestBodyApplied {
            addProperty(
                "id",
                identifier
            )
        }).applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 拒绝申请
     */
    fun rejectApply(identifier: String): Observable<Void> {
        // Body is {"applyId": identifier}.
        return coterieApi.rejectApply(JsonObject().jsonToRequestBodyApplied {
            addProperty(
                "applyId",
                identifier
            )
        }).applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 忽略申请
     */
    fun ignoreApply(identifier: String): Observable<Void> {
        // Uses the same "applyId" key as rejectApply, but posts to ignoreApply.
        return coterieApi.ignoreApply(JsonObject().jsonToRequestBodyApplied {
            addProperty("applyId", identifier)
        }).applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 同意申请
     */
    fun approveApply(identifier: String): Observable<Void> {
        // No body: the identifier goes to approveJoinRequest as its only argument.
        return coterieApi.approveJoinRequest(identifier).applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 删除申请
     */
    fun deleteApply(identifier: String): Observable<Void> {
        // Same {"id": identifier} body and endpoint as agreeApply.
        return coterieApi.deleteJoinRequest(JsonObject().jsonToRequestBodyApplied {
            addProperty(
                "id",
                identifier
            )
        }).applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 搜索成员
     */
    fun searchMembers(
        identifier: String,
        page: Int,
        perPage: String?,
        search_value: String,
        tid: String?
    ): Observable<AllUserResponse> {
        // page, per_page and value are always present in the map; tid is added only when non-null.
        val queryMap = HashMap<String, String>()
        queryMap["page"] = "$page"
        queryMap["per_page"] = "$perPage"
        queryMap["value"] = search_value
        if (tid != null)
            queryMap["tid"] = "$tid"
        return coterieApi.searchMembers(identifier, queryMap).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * 添加管理员
     */
    fun getUsersByUserId(identifier: String, userId: UserId): Observable<AllUserResponse> {
        // The UserId object is handed to addCoAdmin unchanged, with no serialization step in this
        // method, unlike getUsersByIds.
        return coterieApi.addCoAdmin(identifier, userId).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * 移除成员
     */
    fun removeMember(identifier: String, userId: String): Observable<Void> {
        // The body carries two keys, the space identifier and the member id, e.g. {"identifier":
        // "s1", "id": "u9"}, and is posted to deleteCoAdmin.
        return coterieApi.deleteCoAdmin(JsonObject().jsonToRequestBodyApplied {
            addProperty(
                "identifier",
                identifier
            )
            addProperty("id", userId)
        })
            .applyNetSchedulers().compose(handleResponse(identifier, true))
    }

    /**
     * 转让圈子
     */
    fun transferSpace(identifier: String, id: String): Observable<Void> {
        // The space goes in the path argument and only the receiving member's id goes in the body
        // under "member_id".
        val param = JsonObject()
        param.addProperty("member_id", id)
        val requestBody = param.jsonToRequestBody()
        return coterieApi.transferSpace(identifier, requestBody).applyNetSchedulers()
            .compose(handleResponse(identifier, true))
    }

    /**
     * 获取分类信息
     */
    fun getCategories(): Observable<CategoriesResponse> {
        // A global list with no space identifier, so handleResponse gets no arguments.
        return coterieApi.getCategories().applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 检查邀请码
     */
    fun checkInviteCode(code: String): Observable<CheckCodeResponse> {
        // The code is sent in the body under "invitation_code", not as a path or query value.
        val param = JsonObject()
        param.addProperty("invitation_code", code)
        val requestBody = param.jsonToRequestBody()
        return coterieApi.checkInvitationCodes(requestBody).applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 获取圈子主题色
     */
    fun getCoterieColors(): Observable<CoterieColorResponse> {
        // No arguments; fetches the full theme list.
        return coterieApi.getAllThemes().applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 获取申请加入列表
     */
    fun getJoinedSpaces(page: Int): Observable<JoinSpaceResponse> {
        // The page size is fixed at "20"; page 3 is sent as ("3", "20").
        return coterieApi.getJoinRequests(page.toString(), "20")
            .applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 获取圈子申请列表
     */
    fun getSpaceMembersPage(identifier: String, page: Int): Observable<JoinSpaceResponse> {
        // Same fixed page size as getJoinedSpaces, scoped to one space through its identifier.
        return coterieApi.getApplies(identifier, page.toString(), "20")
            .applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 获取圈子申请历史
     */
    fun joinSpace(
        identifier: String, memberApplyType: String, applyId: String
    ): Observable<JoinSpaceResponse> {
        // All three arguments go to getApplyHistory unchanged.
        return coterieApi.getApplyHistory(identifier, memberApplyType, applyId)
            .applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 解析Url
     */
    fun parseUrl(linkUrl: String): Observable<UrlParseResponse> {
        // When getUrlType yields a type for the link, the typed endpoint is built and returned
        // from inside the let block; when it yields null, control falls through to the untyped
        // parseUrl call below.
        getUrlType(linkUrl)?.let {
            coterieApi.parseUrlWithType(linkUrl, it).applyNetSchedulers()
                .compose(handleResponse()).also {
                    if (it != null) {
                        return it
                    }
                }
        }
        // Fallback path, reached only when no URL type was found.
        return coterieApi.parseUrl(linkUrl)
            .applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * 更新某一项
     */
    fun updateCoterieField(identifier: String, key: String, value: String): Observable<Void> {
        // The caller picks both the key and the value, so the body always has one string member,
        // e.g. key "k" and value "v" give {"k": "v"}, posted to submitNoticeTopic.
        val param = JsonObject()
        param.addProperty(key, value)
        val requestBody = param.jsonToRequestBody()
        return coterieApi.submitNoticeTopic(identifier, requestBody)
            .applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * 发起圈子举报
     */
    fun reportCoterie(identifier: String, flag: Int): Observable<ReportResponse> {
        // flag is added as a JSON number, while identifier and reason are strings.
        val param = JsonObject()
        param.addProperty("identifier", identifier)
        param.addProperty("flag", flag)
        param.addProperty("reason", "")
        return coterieApi.reportSpace(param.jsonToRequestBody())
            .applyNetSchedulers()
            .compose(handleResponse(identifier, true))
    }

    /**
     * 更新用户设置
     */
    fun updateUserSetting(
        identifier: String, customizedConfig: String, isChecked: Boolean
    ): Observable<Void> {
        val param = JsonObject()
        // The caller's key becomes the only member, holding a JSON boolean, e.g. ("k", true) gives
        // {"k": true}; it goes to the same setBoolOption endpoint as updateCoterieSettings.
        param.addProperty(customizedConfig, isChecked)

        return coterieApi.setBoolOption(identifier, param.jsonToRequestBody())
            .applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * 获取圈子信息，通过圈子id
     */
    fun getCoterieDetail(identifier: String): Observable<CoterieDetailResponse> {
        // Calls enterSpace without any source marker, unlike getRecommendedCoterieDetail, which
        // passes one to enterSpaceFrom.
        return coterieApi.enterSpace(identifier)
            .applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

}
