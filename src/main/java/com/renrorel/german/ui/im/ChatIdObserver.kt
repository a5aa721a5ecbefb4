/*
 * Takes the id of a newly created chat and hides the fragment's loading indicator. After a
 * two-second wait on the main thread, it opens that conversation from the cache and finishes the
 * hosting activity. A null id only hides the loading indicator.
 */
package com.renrorel.german.ui.im

import androidx.lifecycle.Observer
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.openConversationFromCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatIdObserver(private val fragment: CreatePrivateChatFragment) : Observer<String> {
    override fun onChanged(t: String?) {
        onIdReceived(t)
    }

    fun onIdReceived(t: String?) {
        if (t == null) {
            fragment.showLoading(false)
            return
        }
        "$t".logErrorDefaultTag()
        GlobalScope.launch(Dispatchers.Main) {
            "delay(2000) ....".logErrorDefaultTag()
            delay(2000L)
            fragment.showLoading(false)
            "EnterGroupChatEvent tid = $t".logErrorDefaultTag()
            // The fragment may have been removed during the wait, and requireActivity would then
            // throw, so the work stops here.
            if (!fragment.isAdded) return@launch
            val activity = fragment.requireActivity()
            openConversationFromCache(activity, fragment.identifier, t.toString())
            fragment.requireActivity().finish()
        }
    }
}
