/*
 * PATCH request to v2/spaces/{identifier}; unlike TransferSpaceRequest, it keeps identifier as a
 * public val.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

import com.renrorel.german.ui.base.BaseAppRequest
import com.calnonex.koala.koalahttp.KoalaRequestType

@Keep
class UpdateSpaceRequest(val identifier: String) :
	BaseAppRequest("v2/spaces" + "/$identifier", KoalaRequestType.PATCH)
