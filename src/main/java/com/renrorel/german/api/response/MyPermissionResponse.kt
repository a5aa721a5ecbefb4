/*
 * Response holding a permissions array that starts empty rather than null.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.Permissions
import com.renrorel.german.ui.base.BaseResponse

class MyPermissionResponse : BaseResponse() {
    val permissions: Array<Permissions> =emptyArray()
}
