/*
 * Targets v2/spaces/{identifier}/transfer; an identifier of x yields v2/spaces/x/transfer.
 */
package com.renrorel.german.api.request

import com.renrorel.german.ui.base.BaseAppRequest

class TransferSpaceRequest(identifier: String) : BaseAppRequest("v2/spaces" + "/$identifier/transfer")
