/*
 * Activity with no members of its own, so all of its behavior comes from AppBaseActivity.
 */
package com.renrorel.german

import com.renrorel.german.ui.base.AppBaseActivity

class HomeActivity: AppBaseActivity()
