/*
 * Serializable response holding untyped permission items in a list that starts empty.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse
import java.io.Serializable

class PermissionListResponse : BaseResponse(), Serializable {
    val permissions: ArrayList<Any> = ArrayList()
}
