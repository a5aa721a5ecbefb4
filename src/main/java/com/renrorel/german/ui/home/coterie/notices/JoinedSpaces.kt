/*
 * Response body holding the joined spaces' identifiers, a list that starts empty rather than null.
 */
package com.renrorel.german.ui.home.coterie.notices

import androidx.annotation.Keep

import com.renrorel.german.ui.base.BaseResponse

/**
 * The identifiers of the spaces the logged-in user has joined (v3/spaces/joined_spaces_identifiers).
 */
@Keep
class JoinedSpaces : BaseResponse() {

    var identifiers: List<String> = listOf()
}
