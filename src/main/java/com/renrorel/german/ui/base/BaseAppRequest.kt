/*
 * Builds requests against the app's API base URL, each with an Authorization header set when the
 * request is constructed.
 */
package com.renrorel.german.ui.base

import com.renrorel.german.store.SessionStore
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.hasLogin as isLoggedIn
import com.calnonex.koala.koalahttp.KoalaRequestType
import com.calnonex.koala.request.BaseRequest
import java.io.Serializable

open class BaseAppRequest : BaseRequest, Serializable {

    constructor(url: String) : super(AppUrlConfig.apiBaseUrl + url) {
        // The session token is used when logged in, the visitor token otherwise; it is read once
        // here, so a later login does not change this request.
        AddHead(
            "Authorization",
            "token ${if (isLoggedIn()) SessionStore.token?.token else AppUrlConfig.visitorToken}"
        )
    }

    constructor(
        url: String,
        type: KoalaRequestType
    ) : super(AppUrlConfig.apiBaseUrl + url, type) {
        AddHead(
            "Authorization",
            "token ${if (isLoggedIn()) SessionStore.token?.token else AppUrlConfig.visitorToken}"
        )
    }
}
