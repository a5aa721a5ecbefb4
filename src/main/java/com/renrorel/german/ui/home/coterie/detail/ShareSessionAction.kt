/*
 * Shares the current topic to a WeChat chat. It saves a ShareRequest under the topic id, records
 * the share with the value 2, and then sends the prepared ShareInfo through WXShareUtils without a
 * scene argument.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.ShareRequestStore
import com.renrorel.german.model.TopicType
import com.renrorel.german.network.req.ShareRequest
import com.renrorel.german.network.repository.ShareRepository
import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.utils.wx.WXShareUtils

class ShareSessionAction(private val listener: ShareClickListener): (ShareInfo) -> Unit {
   override fun invoke(shareInfo: ShareInfo) {
      shareToSession(shareInfo)
   }

   fun shareToSession(shareInfo: ShareInfo) {
      // Without a topic or a topic type, nothing is saved, recorded or shared.
      val topic = listener.activity.topic ?: return
      val topicType = topic.type ?: return
      // Inside this block, topicId and identifier are the activity's properties.
      with(listener.activity) {
         if(topicType == TopicType.TOPIC.type) {
            ShareRequestStore.save(topicId, ShareRequest.forTopic(topicId, identifier))
         } else {
            ShareRequestStore.save(topicId, ShareRequest.forNonTopic(topicId, identifier))
         }
         ShareRepository.recordShare(topicId, 2, topic)
         WXShareUtils.shareWithWeChat(shareInfo.prepared())
      }
   }
}
