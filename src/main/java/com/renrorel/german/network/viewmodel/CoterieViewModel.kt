/*
 * Turns CoterieRepository's reactive requests into callback methods for the UI: deleting, joining,
 * leaving, renaming and configuring circles, handling join applications, paging members and joined
 * circles, payment, reporting and admin changes. Each method subscribes at once and forwards the
 * emitted value or the completion signal to the caller's lambda. Every method except submitPayment
 * then passes its subscription to bindToViewModel with this view model. Most error handlers are
 * empty, so a failed request never reaches the caller. The exceptions are switchSpaceMode,
 * updateSpaceOptions and the methods taking a complete callback.
 */
package com.renrorel.german.network.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.api.response.CategoriesResponse
import com.renrorel.german.api.response.CheckCodeResponse
import com.renrorel.german.api.response.CoterieColorResponse
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.api.response.JoinSpaceResponse
import com.renrorel.german.api.response.ReJoinPaySpaceResponse
import com.renrorel.german.api.response.ReplyMessage
import com.renrorel.german.api.response.ReplyMessagesResponse
import com.renrorel.german.model.Apply
import com.renrorel.german.model.Coterie
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.CoterieRepository
import com.renrorel.german.ui.login.UserInfo
import io.reactivex.disposables.Disposable

class CoterieViewModel : RxViewModel() {

    /**
     * A single repository is created per view model instance and shared by every method below.
     */
    private val coterieRepository = CoterieRepository()

    /**
     * 删除讨论圈
     */
    fun deleteCoterie(identifier: String, block: () -> Unit) {

        // The callback is wired to the completion handler, so emitted items are ignored, and an
        // error skips block without any notice to the caller.
        coterieRepository.deleteCoterie(identifier).subscribe({ }, {}, {
            block()
        }).bindToViewModel(this)
    }

    /**
     * 删除我在圈子中的头像
     */
    fun deleteAvatar(identifier: String, block: () -> Unit) {
        coterieRepository.deleteAvatar(identifier).subscribe({ }, {}, { block() }).bindToViewModel(this)
    }

    /**
     * 成员离开圈子
     */
    fun deleteCoterieMembers(identifier: String, block: () -> Unit) {

        // Leaving is done through quitCoterie.
        coterieRepository.quitCoterie(identifier).subscribe({ }, {}, {
            block()
        }).bindToViewModel(this)
    }

    fun exitSpace(identifier: String, block: () -> Unit) {

        // Makes the same quitCoterie call as deleteCoterieMembers, so the two methods behave
        // identically.
        coterieRepository.quitCoterie(identifier).subscribe({ }, {}, {
            block()
        }).bindToViewModel(this)
    }

    /**
     * 加入讨论圈
     */
    fun joinSpace(
        identifier: String,
        isMember: Boolean,
        verifyMessage: String?,
        block: (UserInfo) -> Unit
    ) {

        // isMember and verifyMessage are forwarded unchanged, and block receives the UserInfo the
        // repository emits; on error block never runs.
        coterieRepository.getUserInfo(identifier, isMember, verifyMessage).subscribe({
            block(it)
        }, {}).bindToViewModel(this)
    }

    /**
     * 更新讨论圈的开关设置
     */
    fun bindSpaceKey(identifier: String, key: String, value: Boolean, success: () -> Unit) {

        // key and value go to the repository as given; success fires only on completion, never on
        // error.
        coterieRepository.updateUserSetting(identifier, key, value).subscribe({ }, { }, {
            success()
        }).bindToViewModel(this)
    }

    /**
     * 更新讨论圈名称
     */
    fun updateSpaceName(identifier: String, name: String, block: (Coterie) -> Unit) {

        // block gets the Coterie object emitted after the rename, not the name string that was
        // passed in.
        coterieRepository.renameCoterie(identifier, name).subscribe({
            block(it)
        }, {}).bindToViewModel(this)
    }

    /**
     * 重新加入付费讨论圈
     */
    fun rejoinPaySpace(identifier: String, block: (reJoinPaySpaceResponse: ReJoinPaySpaceResponse) -> Unit) {

        coterieRepository.rejoinPaidSpace(identifier).subscribe({
            block(it)
        }, {}).bindToViewModel(this)
    }

    /**
     * 切换讨论圈加入方式
     */
    fun switchSpaceMode(
        identifier: String,
        mode: String,
        autoReplyMessage: String? = null,
        success: () -> Unit,
        failAction: (() -> Unit)? = null
    ) {

        // failAction defaults to null, so callers that omit it get no signal on error; success
        // runs only from the completion handler.
        coterieRepository.joinCoterie(identifier, mode, autoReplyMessage)
            .subscribe({
            }, {
                failAction?.invoke()
            }, {
                success()
            }).bindToViewModel(this)
    }

    /**
     * 获取圈子主信息
     */
    fun enterRoom(
        identifier: String,
        includeCoterie: Boolean = true,
        block: (coterieDetailResponse: CoterieDetailResponse) -> Unit
    ) {

        // includeCoterie defaults to true and is passed straight through; block receives the
        // detail response on success only.
        coterieRepository.getRecommendedCoterieDetail(identifier, includeCoterie)
            .subscribe({
                block(it)
            }, {}).bindToViewModel(this)

    }

    /**
     * 发送加入申请
     */
    fun joinPersonalSpace(
        identifier: String,
        content: String,
        alreadyJoin: Boolean,
        autoReplay: String?,
        block: () -> Unit
    ) {

        // block is passed directly as the completion action, so it runs once the four-argument
        // postMessage stream completes.
        coterieRepository.postMessage(identifier, content, alreadyJoin, autoReplay).subscribe({}, {}, block
        ).bindToViewModel(this)
    }

    /**
     * 问题加入讨论圈
     */
    fun joinQuestionSpace(
        identifier: String,
        content: String,
        alreadyJoin: Boolean,
        autoReplay: String?,
        block: () -> Unit
    ) {

        // Takes the same arguments as joinPersonalSpace but calls sendMessage instead of
        // postMessage.
        coterieRepository.sendMessage(identifier, content, alreadyJoin, autoReplay).subscribe({}, {}, block
        ).bindToViewModel(this)
    }

    /**
     * 打开讨论圈
     */
    fun openSpace(identifier: String, block: (Coterie) -> Unit) {

        coterieRepository.getCoterie(identifier).subscribe({
            block(it)
        }, {}).bindToViewModel(this)
    }

    /**
     * 同意申请
     */
    fun approveApply(applyId: String, success: () -> Unit) {

        // The approve, reject, ignore and delete methods below all hand success over as the
        // completion action, and an error leaves it uncalled.
        coterieRepository.approveApply(applyId).subscribe({}, {}, success).bindToViewModel(this)
    }

    /**
     * 拒绝申请
     */
    fun rejectApply(applyId: String, success: () -> Unit) {

        coterieRepository.rejectApply(applyId).subscribe({}, {}, success).bindToViewModel(this)
    }

    /**
     * 忽略申请
     */
    fun ignoreApply(applyId: String, success: () -> Unit) {

        coterieRepository.ignoreApply(applyId).subscribe({}, {}, success
        ).bindToViewModel(this)
    }

    /**
     * 删除申请
     */
    fun deleteApply(applyId: String, success: () -> Unit) {

        coterieRepository.deleteApply(applyId).subscribe({}, {}, success)
            .bindToViewModel(this)
    }

    /**
     * 查询申请
     */
    fun fetchApply(applyId: String, success: (apply: Apply) -> Unit) {

        // success receives the emitted Apply; a failed lookup produces no callback.
        coterieRepository.getApply(applyId).subscribe({ success(it) }, {})
            .bindToViewModel(this)
    }

    /**
     * 查询成员的申请
     */
    fun fetchApplyByMember(
        identifier: String,
        memberId: String,
        success: (apply: Apply) -> Unit
    ) {

        // Looks the application up by circle identifier plus memberId rather than by application
        // id.
        coterieRepository.getMemberApply(identifier, memberId).subscribe({ success(it) }, {})
            .bindToViewModel(this)
    }

    /**
     * 获取申请消息详情
     */
    fun fetchReplyMessages(
        id: String,
        success: (replyMessagesResponse: ReplyMessagesResponse) -> Unit
    ) {

        coterieRepository.getReplyMessages(id).subscribe({
            success(it)
        }, {})
            .bindToViewModel(this)

    }

    /**
     * 回复申请
     */
    fun replyApply(applyId: String, content: String, success: (r: ReplyMessage) -> Unit) {

        // Uses the two-argument postMessage, which emits a ReplyMessage, unlike the four-argument
        // call in joinPersonalSpace.
        coterieRepository.postMessage(applyId, content).subscribe({ success(it) }, {}).bindToViewModel(this)
    }

    /**
     * 同意申请加入讨论圈
     */
    fun joinSpaceByApply(
        identifier: String,
        userId: String,
        applyId: String,
        success: (joinSpaceResponse: JoinSpaceResponse) -> Unit,
        complete: () -> Unit
    ) {
        // complete runs before success for each emitted value and also on error, so a loading
        // indicator can be cleared on either outcome.
        coterieRepository.joinSpace(identifier, userId, applyId).subscribe({
            complete()
            success(it)
        }, {
            complete()
        }).bindToViewModel(this)
    }

    /**
     * 分页查询讨论圈
     */
    fun joinSpaceById(identifier: String, page: Int, success: (joinSpaceResponse: JoinSpaceResponse) -> Unit, complete: () -> Unit) {
        // Despite the method name, this fetches one page of space members; page is forwarded
        // unchanged.
        coterieRepository.getSpaceMembersPage(identifier, page).subscribe({
            complete()
            success(it)
        }, {
            complete()
        }).bindToViewModel(this)

    }

    /**
     * 查询我加入的圈子
     */
    fun joinSpaceFromList(page: Int, success: (joinSpaceResponse: JoinSpaceResponse) -> Unit, complete: () -> Unit) {
        // Same complete-then-success ordering as joinSpaceByApply, applied to a page of the user's
        // joined circles.
        coterieRepository.getJoinedSpaces(page).subscribe({
            complete()
            success(it)
        }, {
            complete()
        }).bindToViewModel(this)

    }

    /**
     * 获取讨论圈预定义背景颜色
     */
    fun fetchSpaceColors(success: (colorResponse: CoterieColorResponse) -> Unit) {
        // success gets the colour response; errors are swallowed.
        coterieRepository.getCoterieColors().subscribe({
            success(it)
        }, {}).bindToViewModel(this)

    }

    /**
     * 获取创建讨论圈用的分类
     */
    fun fetchCategories(success: (categoriesResponse: CategoriesResponse) -> Unit) {
        coterieRepository.getCategories().subscribe({
            success(it)
        }, {}).bindToViewModel(this)
    }

    /**
     * 校验邀请码
     */
    fun checkInviteCode(inviteCode: String, success: (checkCodeResponse: CheckCodeResponse) -> Unit) {
        // A rejected or failed check calls nothing, so the caller sees no callback rather than a
        // negative result.
        coterieRepository.checkInviteCode(inviteCode).subscribe({
            success(it)
        }, {}).bindToViewModel(this)
    }

    /**
     * 上传支付信息
     */
    fun submitPayment(
        identifier: String,
        mode: String,
        verifyMessage: String?,
        status: String?,
        refund: String,
        approverMessage: String?,
        block: () -> Unit
    ): Disposable {
        // The subscription is returned instead of bound to the view model, so disposing it is the
        // caller's responsibility.
        return coterieRepository.payToJoinCoterie(
            identifier,
            mode,
            verifyMessage,
            status,
            refund,
            approverMessage
        ).subscribe({}, {}, {
            block()
        })
    }

    /**
     * 更新圈子设置信息
     */
    fun updateSpaceOptions(identifier: String,
                           policy: Boolean? = null,
                           autoReplay: String? = null,
                           isEssenceVisible: Boolean? = null,
                           isMemberAnonymous: Boolean? = null,
                           success: (Boolean) -> Unit) {
        // Null settings are forwarded as null; the result is reported through one callback, for
        // example a failed request calls success(false) and a completed one calls success(true).
        coterieRepository.updateCoterieSettings(
                identifier,
                policy,
                autoReplay,
                isEssenceVisible,
                isMemberAnonymous
        )
                .subscribe({

                }, {
                    success.invoke(false)
                }, {
                    success.invoke(true)
                }).bindToViewModel(this)
    }

    /**
     * 用于转让讨论圈
     */
    fun transferCoterie(identifier: String, id: String, success: () -> Unit, complete: () -> Unit) {

        // complete runs on both error and completion; success follows complete only when the
        // transfer completes.
        coterieRepository.transferSpace(identifier, id).subscribe({
        }, {
            complete()
        }, {
            complete()
            success()
        })
                .bindToViewModel(this)
    }

    /**
     * 用于举报讨论圈
     */
    fun reportCoterie(identifier: String, otherReasonId: Int, block: () -> Unit) {

        // otherReasonId is sent as an Int; block runs only on completion.
        coterieRepository.reportCoterie(identifier, otherReasonId).subscribe({
        }, {
        }, {
            block()
        })
                .bindToViewModel(this)

    }

    /**
     * 添加管理员
     */
    fun addCoAdmins(identifier: String, ids: List<String>, success: () -> Unit, complete: () -> Unit) {

        // Here success and complete hang off the value handler rather than completion, so they run
        // once per emitted item; on error only complete runs.
        coterieRepository.getUsersByIds(identifier, ids).subscribe({
            complete()
            success()
        }, {
            complete()
        })
                .bindToViewModel(this)
    }

    /**
     * Builds CoterieViewModel for ViewModelProvider without consulting modelClass; every request
     * gets a fresh instance.
     */
    class CoterieViewModelFactory : ViewModelProvider.NewInstanceFactory() {

        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // Because of type erasure, the unchecked cast cannot fail here, so asking this factory
            // for another class only fails where the caller uses the result.
            @Suppress("UNCHECKED_CAST")
            return CoterieViewModel() as T
        }
    }
}
