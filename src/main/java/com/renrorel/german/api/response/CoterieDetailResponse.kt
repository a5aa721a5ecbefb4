/*
 * Detail of one Coterie space: viewer state, avatar-wall members, notices, pinned labels, VIP
 * data, partitions, permissions and mall flags. Several members are derived: pinned_labels
 * collapses to one whole label when partitions exist, isOpenMall compares open_mall to "opened",
 * and isPreView needs no me plus a preview equal to the string "null".
 */
package com.renrorel.german.api.response

import com.google.gson.annotations.SerializedName
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType
import com.renrorel.german.model.Notice
import com.renrorel.german.model.Partition
import com.renrorel.german.model.Role
import com.renrorel.german.model.UserRole
import com.renrorel.german.model.UserStatus
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.UserInfo

class CoterieDetailResponse(var space: Coterie?) : BaseResponse() {

    var course_enabled = false

    var notice_topics: List<Notice>? = arrayListOf()

    // 头像墙里的成员
    var latest_members: List<UserInfo> = arrayListOf()
    // 我在这个空间的状态
    var user_status: UserStatus? = null

    // 我，在外就是未登录
    var me: UserInfo? = null

    // 活动待签到
    var check_in_activity: Boolean = false

    // 成员申请数量
    var applies_count: Int = 0

    // 自定义群组
    var pinned_labels: List<Label> = arrayListOf()
        get() {
            // Any partition makes the stored labels ignored; e.g. two partitions and three pinned
            // labels still return only the single whole label with empty id and name.
            if (isOpenArea() || field.isNullOrEmpty()) {
                return mutableListOf(Label("", "", Role.members, 0).apply { type_name = LabelType.whole.name })
            }
            return field
        }

    private var _labels: List<Label>? = null

    // VIP开启信息
    var vip: VipCoterie? = null
    // VIP提供的权益
    var vipDetail:VipDetail?= null

    // 所有的划分
    var partitions: List<Partition> = arrayListOf()
    var partitions_count = 0
    var permissions: List<String> = arrayListOf()

    /**
     * getPermissionItem reads this map; on a miss it builds a new GetPermissionByNameResponse(key,
     * false, UserRole.anyone, null, 0L) without storing it, so repeated misses give distinct
     * objects.
     */
    val permissionCache: MutableMap<String, GetPermissionByNameResponse> = mutableMapOf()

    // Get permission from permissionCache or get default permission
    fun getPermissionItem(key: String): GetPermissionByNameResponse = this.permissionCache[key] ?:
    GetPermissionByNameResponse(key, false, UserRole.anyone, null, 0L)

    // 打赏权益
    val tip_allowed = false
    val tip_tax = 0

    // 是否开启划分
    fun isOpenArea() = partitions.isNotEmpty()

    var open_mall: String = ""
    /**
     * JvmName renames the Java getter from isOpenMall to getIsOpenMall; the empty default for
     * open_mall reads as not open.
     */
    @get:JvmName("getIsOpenMall")
    val isOpenMall: Boolean
        get() = open_mall == "opened"

    // 是否修改提示
    val toast: String? = null

    // 未读的生活圈话题数
    var missed_topics_count = 0

    // get area list
    var areaList: List<AreaDetail>? = listOf()

    // 未读通知数量
    var notice_topics_count = 0

    /**
     * The JSON key customRoleExp maps to this property instead of its Kotlin name.
     */
    @SerializedName("customRoleExp")
    val memberNameCustom: CustomMemberName? = null

    var open_good_things : Boolean = false
    // 是否是预览模式
    val isPreView:Boolean
        get() = me==null && space?.preview =="null"

    var isCache: Boolean = false

}
