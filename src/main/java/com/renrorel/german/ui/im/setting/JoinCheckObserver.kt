/*
 * Observes a Boolean but ignores its value, writing only a fixed log line on each change.
 */
package com.renrorel.german.ui.im.setting

import androidx.lifecycle.Observer
import com.renrorel.german.utils.logErrorDefaultTag

object JoinCheckObserver : Observer<Boolean> {
    override fun onChanged(t: Boolean?) {
        "群管理 改了chatJoinCheck。。".logErrorDefaultTag()
    }
}
