/*
 * Timeline counterpart of ShareSessionAction: it follows the same steps but records the share with
 * the value 3 and passes WXSceneTimeline to shareWithWeChat.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.ShareRequestStore
import com.renrorel.german.model.TopicType
import com.renrorel.german.network.req.ShareRequest
import com.renrorel.german.network.repository.ShareRepository
import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.utils.wx.WXShareType
import com.renrorel.german.utils.wx.WXShareUtils

class ShareTimelineAction(private val listener: ShareClickListener): (ShareInfo) -> Unit {
    override fun invoke(shareInfo: ShareInfo) {
        shareToTimeline(shareInfo)
    }

    fun shareToTimeline(shareInfo: ShareInfo) {
        val topic = listener.activity.topic ?: return
        val topicType = topic.type ?: return
        with(listener.activity) {
            // A topic whose type equals TopicType.TOPIC.type gets forTopic, and any other type
            // gets forNonTopic; either way the request is keyed by topicId.
            if(topicType == TopicType.TOPIC.type) {
                ShareRequestStore.save(topicId, ShareRequest.forTopic(topicId, identifier))
            } else {
                ShareRequestStore.save(topicId, ShareRequest.forNonTopic(topicId, identifier))
            }
            // The request is saved before the share is recorded and before the WeChat call is
            // made.
            ShareRepository.recordShare(topicId, 3, topic)
            WXShareUtils.shareWithWeChat(shareInfo.prepared(), WXShareType.WXSceneTimeline)
        }
    }
}
