/*
 * Request body fields for paging by identifier, all passed as strings.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class PageListByIdentiferRequestModel(
    val identifier: String,
    val curPage: String,
    val pageSize: String
)
