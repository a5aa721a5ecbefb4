/*
 * Builds a GET request for an activity's subjects; the activity id fills the path and is also
 * passed as a parameter alongside identifier and subjectStatus.
 */
package com.renrorel.german.api.request

import com.renrorel.german.ui.base.BaseAppRequest
import com.calnonex.koala.koalahttp.KoalaRequestType

class GetThemeListRequest(private val identifier: String, id: String, private val subjectStatus: String) :
    BaseAppRequest("v2/activities/:activity_id/subjects".replace(":activity_id", id), KoalaRequestType.GET) {
    init {
        AddParam("activity_id", id)
        AddParam("identifier", identifier)
        AddParam("subjectStatus", subjectStatus)
    }
}
