/*
 * Extension functions that fill a ShareDialog with a fixed list of share platforms for goods,
 * course, subject, topic and punch screens. Each one builds CommonSharePlatform entries keyed by
 * ShareTo names and hands them to setPlatforms. When asked, setPlatforms drops the entries whose
 * app isAppInstalled reports missing, then calls configure. The topic and punch variants attach
 * callbacks that first queue a pending request with ForegroundTracker under the identifier, then
 * record the share with BehaviorShareHelper. Every function returns the same dialog so calls can
 * be chained.
 */
package com.renrorel.german.share

import com.renrorel.german.ForegroundTracker
import com.renrorel.german.model.Topic
import com.renrorel.german.network.repository.BehaviorShareHelper
import com.renrorel.german.network.req.TopicRequest
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.utils.AppInstallChecker

fun ShareDialog.goodsUIData(argument: Array<String>,
                            customFunction: () -> Unit): ShareDialog {
  // Only the IM entry runs the caller's customFunction, and platforms without their app stay in
  // the list because isHideLockPlatform is false.
  setPlatforms(
          arrayListOf(
                  CommonSharePlatform(ShareTo.WECHAT.name),
                  CommonSharePlatform(ShareTo.WECHAT_MOMENT.name),
                  CommonSharePlatform(ShareTo.QQ.name),
                  CommonSharePlatform(ShareTo.WEIBO.name),
                  CommonSharePlatform(ShareTo.IM.name, customFunction = customFunction),
                  CommonSharePlatform(ShareTo.COPY_URL.name)
          ),
          isHideLockPlatform = false
  )
  return this
}

fun ShareDialog.courseUIData(argument: Array<String>,
                             customFunction: () -> Unit): ShareDialog {
  setPlatforms(
          arrayListOf(
                  CommonSharePlatform(ShareTo.WECHAT.name),
                  CommonSharePlatform(ShareTo.WECHAT_MOMENT.name),
                  CommonSharePlatform(ShareTo.QQ.name),
                  CommonSharePlatform(ShareTo.WEIBO.name),
                  CommonSharePlatform(ShareTo.IM.name, customFunction = customFunction),
                  CommonSharePlatform(ShareTo.COPY_URL.name)
          ),
          isHideLockPlatform = false
  )
  return this
}

fun ShareDialog.subjectUIData(vararg argument: String): ShareDialog {
  // Unlike the goods and course lists there is no IM entry, and platforms whose app is missing are
  // removed.
  setPlatforms(
          arrayListOf(
                  CommonSharePlatform(ShareTo.WECHAT.name),
                  CommonSharePlatform(ShareTo.WECHAT_MOMENT.name),
                  CommonSharePlatform(ShareTo.QQ.name),
                  CommonSharePlatform(ShareTo.WEIBO.name),
                  CommonSharePlatform(ShareTo.COPY_URL.name)
          ),
          isHideLockPlatform = true
  )
  return this
}

fun ShareDialog.topicUIData(
  argument: Array<String>,
  topic: Topic,
  imFunction: () -> Unit,
  saveImgFunction: () -> Unit
): ShareDialog {
  // argument[0] is the topic id, argument[1] the identifier
  val topicId = argument[0]
  val identifier = argument[1]

  // Every platform callback below runs this first, so the shareTopicNote request is queued before
  // the share is recorded.
  val shareExp = {
    ForegroundTracker.putPendingRequest(identifier, TopicRequest.shareTopicNote(identifier, topicId))
  }

  // The numbers 2, 3, 4 and 5 passed to recordShare go to WeChat, Moments, QQ and Weibo in that
  // order.
  val wxFunction = {
    shareExp()
    BehaviorShareHelper.recordShare(identifier, 2, topic)
  }

  val wxMomentFunction = {
    shareExp()
    BehaviorShareHelper.recordShare(identifier, 3, topic)
  }

  val qqFunction = {
    shareExp()
    BehaviorShareHelper.recordShare(identifier, 4, topic)
  }

  val wbFunction = {
    shareExp()
    BehaviorShareHelper.recordShare(identifier, 5, topic)
  }

  // IM and BUILD_IMAGES run the caller's lambdas without shareExp, so no pending request is queued
  // for them, and COPY_URL has no callback at all.
  setPlatforms(
    arrayListOf(
      CommonSharePlatform(ShareTo.WECHAT.name, customFunction = wxFunction),
      CommonSharePlatform(ShareTo.WECHAT_MOMENT.name, customFunction = wxMomentFunction),
      CommonSharePlatform(ShareTo.QQ.name, customFunction = qqFunction),
      CommonSharePlatform(ShareTo.WEIBO.name, customFunction = wbFunction),
      CommonSharePlatform(ShareTo.IM.name, customFunction = imFunction),
      CommonSharePlatform(ShareTo.BUILD_IMAGES.name, customFunction = saveImgFunction),
      CommonSharePlatform(ShareTo.COPY_URL.name)
    ),
    isHideLockPlatform = false
  )
  return this
}

fun ShareDialog.punchUIData(
    argument: Array<String>,
    topic: Topic,
    imFunction: () -> Unit,
    saveImgFunction: () -> Unit
): ShareDialog {
  // argument[0] is the topic id, argument[1] the identifier
  val topicId = argument[0]
  val identifier = argument[1]

  // Same flow as topicUIData, but the queued request is reshareTopicNote.
  val shareExp = {
    ForegroundTracker.putPendingRequest(identifier, TopicRequest.reshareTopicNote(identifier, topicId))
  }

  val wxFunction = {
    shareExp()
    BehaviorShareHelper.recordShare(identifier, 2, topic)
  }

  val wxMomentFunction = {
    shareExp()
    BehaviorShareHelper.recordShare(identifier, 3, topic)
  }

  val qqFunction = {
    shareExp()
    BehaviorShareHelper.recordShare(identifier, 4, topic)
  }

  val wbFunction = {
    shareExp()
    BehaviorShareHelper.recordShare(identifier, 5, topic)
  }

  // Unlike topicUIData, isHideLockPlatform is true here, so missing apps are hidden.
  setPlatforms(arrayListOf(
      CommonSharePlatform(ShareTo.WECHAT.name, customFunction = wxFunction),
      CommonSharePlatform(ShareTo.WECHAT_MOMENT.name, customFunction = wxMomentFunction),
      CommonSharePlatform(ShareTo.QQ.name, customFunction = qqFunction),
      CommonSharePlatform(ShareTo.WEIBO.name, customFunction = wbFunction),
      CommonSharePlatform(ShareTo.IM.name, customFunction = imFunction),
      CommonSharePlatform(ShareTo.BUILD_IMAGES.name, customFunction = saveImgFunction),
      CommonSharePlatform(ShareTo.COPY_URL.name)),
      isHideLockPlatform = true
  )
  return this
}

/**
 * Fills the dialog with [platforms]; with [isHideLockPlatform] the platforms whose app is not
 * installed are left out (otherwise they show dimmed).
 */
private fun ShareDialog.setPlatforms(platforms: List<CommonSharePlatform>, isHideLockPlatform: Boolean) {
  // For example, in the five-entry subject list with QQ not installed and isHideLockPlatform true,
  // four platforms reach configure.
  val shown = if (isHideLockPlatform) platforms.filter { it.isAppInstalled() } else platforms
  configure(shown, false)
}

/**
 * Only QQ, the WeChat group (including INVITE_FREE and GIVE_VIP) and Weibo are checked. Every
 * other name, such as IM, COPY_URL or BUILD_IMAGES, counts as installed, so the filter never
 * removes it.
 */
private fun CommonSharePlatform.isAppInstalled(): Boolean = when (shareTo) {
  ShareTo.QQ.name -> AppInstallChecker.qqInstalled()
  ShareTo.WECHAT.name, ShareTo.WECHAT_MOMENT.name, ShareTo.INVITE_FREE.name, ShareTo.GIVE_VIP.name ->
    AppInstallChecker.weChatInstalled()
  ShareTo.WEIBO.name -> AppInstallChecker.weiboInstalled()
  else -> true
}
