/*
 * Holds a mutable, reassignable list of Subject items passed in at construction.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.Subject
import com.renrorel.german.ui.base.BaseResponse

class ThemeListResponse(var list: MutableList<Subject>): BaseResponse()
