/*
 * Observable, serializable partition keyed by id, with avatar, name, description, label, color and
 * a hide flag. Changing hide notifies data-binding observers. copyOther pulls every field except
 * id from another partition.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable

import com.renrorel.german.ui.login.Avatar

import java.io.Serializable

@Keep
data class Partition(
    var id: String // 分区id
): BaseObservable(),Serializable {

    var avatar: Avatar = Avatar()// 头像
    var name: String = "" // 名称
    var desc: String = "" // 描述
    var label: AreaLabel = AreaLabel(false, true)
    var color: String? = null
    @Bindable
    var hide: Int = 0//是否隐藏
        set(value) {
            field = value
            notifyChange()
        }

    /**
     * Hidden only when hide equals 1, and any other value counts as shown.
     */
    fun hide(): Boolean =  hide == 1

    fun copyOther(partition: Partition) {
        avatar = partition.avatar
        name = partition.name
        desc = partition.desc
        label = partition.label
        color = partition.color
        hide = partition.hide
    }
}
