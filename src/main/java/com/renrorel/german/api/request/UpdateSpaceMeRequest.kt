/*
 * Replaces :identifier in v2/:identifier/me, so abc gives v2/abc/me.
 */
package com.renrorel.german.api.request

import com.renrorel.german.ui.base.BaseAppRequest

class UpdateSpaceMeRequest(identifier: String) : BaseAppRequest("v2/:identifier/me".replace(":identifier", identifier))
