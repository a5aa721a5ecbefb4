/*
 * Request bound to the fixed v2/user/set_avatar path, taking no parameters.
 */
package com.renrorel.german.api.request

import com.renrorel.german.ui.base.BaseAppRequest

class SetAvatarRequest : BaseAppRequest("v2/user/set_avatar")
