/*
 * Detail of one Partition, plus the viewer, notice topics, admins, permissions and pinned labels.
 * Assigning admins also rebuilds partition_admin_ids from each admin's id, so the id list matches
 * admins only when admins is set through its setter.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType
import com.renrorel.german.model.Notice
import com.renrorel.german.model.Partition
import com.renrorel.german.model.Role
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.UserInfo

class AreaDetail(val partition: Partition) : BaseResponse() {

    var me: UserInfo? = null
    var notice_topics: ArrayList<Notice> = arrayListOf()
    var notice_topics_count = 0
    var check_in_activity: Boolean = false

    // 圈子管理员
    var admins: ArrayList<UserInfo> = arrayListOf()
        set(value) {
            field = value
            partition_admin_ids = ArrayList(value.map { it.id })
        }

    var partition_admin_ids: MutableList<String> = arrayListOf()

    var permissions: Array<String> = arrayOf()

    // Array of groups/labels assigned to give area
    var pinned_labels: List<Label> = arrayListOf()
        get() {
            // A null or empty stored list is replaced by a fresh single whole-type Label with
            // empty id and name, so readers always get at least one entry.
            if (field.isNullOrEmpty()) {
                return mutableListOf(Label("", "", Role.members, 0).apply { type_name = LabelType.whole.name })
            }
            return field
        }

    private var _labels: List<Label>? = null
}
