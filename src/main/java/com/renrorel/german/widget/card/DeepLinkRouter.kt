package com.renrorel.german.widget.card

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.AppNavigator
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.getString2
import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicType
import com.renrorel.german.network.viewmodel.CoterieFeedViewModel
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.home.coterie.live.LiveListActivity
import com.renrorel.german.ui.home.coterie.live.ReplayLiveActivity
import com.renrorel.german.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.german.utils.ParseSubject
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.widget.dialog.checkEditPermission
import io.reactivex.functions.Consumer

class DeepLinkRouter private constructor(val context: Context?) {

  companion object {
    fun create(context: Context): DeepLinkRouter {
      return DeepLinkRouter(context)
    }
  }

  /**
   * Lazy, so a router built from a non-activity context only fails once a branch actually needs a
   * view model.
   */
  private val viewModelProvider by lazy {
    try {
      ViewModelProviders.of(context as AppCompatActivity)
    } catch (e: ClassCastException) {
      // A context that is null or not an AppCompatActivity fails here, on first use of any view
      // model, as IllegalArgumentException rather than ClassCastException.
      throw IllegalArgumentException("deeplink 必须由 Activity 发起")
    }
  }
  private val coterieFeedViewModel by lazy { viewModelProvider.get(CoterieFeedViewModel::class.java) }
  private val punchViewModel by lazy { viewModelProvider.get(PunchViewModel::class.java) }

  private object IgnoreErrorConsumer : Consumer<Throwable> {
    private fun ignoreError(error: Throwable) {
      // ignore this error
    }

    override fun accept(t: Throwable) {
      ignoreError(t)
    }
  }

  fun processUrl(url: String, openPreview: Boolean = false, afterDeeplinkGoDo: (() -> Unit)? = null) {
    // Both the cached coterie and the fallback key come from the same identifier; a non-empty
    // space identifier on the cached coterie takes precedence over it.
    val coterieDetail = SingleCoterieCache.getCoterie(CoterieFeedCache.getInstance().getIdentifier())
    // With no current identifier the fallback is an empty string, and every branch below still
    // runs with that value.
    var identifer = CoterieFeedCache.getInstance().getIdentifier() ?: ""
    // 根据当前小组判断不同的跳转链接
    if (coterieDetail != null && coterieDetail.space != null && coterieDetail.space!!.identifier.isNotEmpty()) {
      identifer = coterieDetail.space!!.identifier
    }
    // An unparseable url does nothing, and so does any action without its own branch;
    // afterDeeplinkGoDo is not invoked in those cases.
    url.parseUri()?.let { action ->
      when (action) {
        is Uri2.TopicEditDeepLink -> {
          coterieFeedViewModel
              .getTopicFromId(identifer, action.topicId)
              .subscribe(TopicEditorOpener(this, identifer, afterDeeplinkGoDo), IgnoreErrorConsumer)
        }

        is Uri2.GoodsDetailDeepLink -> {
          // ?goods_id=xxx&identifier=xxx
          val pair = getFreemaiGoodsIdentifier(action) ?: return
          coterieFeedViewModel.getCoterieFromCoterieDetail(identifer, openPreview, afterDeeplinkGoDo) {
            AppNavigator.openGoodsDetail(context as AppBaseActivity, pair.second as String, pair.first as String)
          }
        }
        is Uri2.NoticeListDeepLink -> {
          val pair = getMcdIdentifier(action)
          val act = context as Activity
          coterieFeedViewModel.getCoterieFromCoterieDetail(identifer, openPreview, afterDeeplinkGoDo) { detail ->
            detail.space?.run {
              // valueOf throws IllegalArgumentException if the second value is not a NewNoticeType
              // constant name.
              NewHomeActivity.startWithCoterie(act, this, noticeType = NewNoticeType.valueOf(pair.second as String),
                  fromDeeplink = true)
            }
          }
        }
        is Uri2.ReplayLiveDeepLink -> {
          val pair = getMcdChannelId(action)
          coterieFeedViewModel.getCoterieFromCoterieDetail(identifer, openPreview, afterDeeplinkGoDo) {
            ReplayLiveActivity.start(context as AppCompatActivity,
                pair.first as String, pair.second as String)
          }
        }
        is Uri2.LiveListDeepLink -> {
          identifer.let { identifier ->
            coterieFeedViewModel.getCoterieFromCoterieDetail(identifier, openPreview, afterDeeplinkGoDo) { coterieDetail ->
              coterieDetail.space?.preview?.let {
                // Only these preview values act; any other value, or a null preview, does nothing.
                when (it) {
                  "null" -> {
                    showJoinSpaceDialog(context, identifier)
                  }
                  "all", "top10" -> {
                    LiveListActivity.start(context as Activity, identifier)
                  }
                }
              }
            }
          }
        }
        is Uri2.MoreSubjectDeepLink -> {
          identifer.let { identifier ->
            coterieFeedViewModel.getCoterieFromCoterieDetail(identifier, openPreview, afterDeeplinkGoDo) {
              LiveListActivity.start(context as Activity, identifier)
            }
          }
        }

        is Uri2.MorePracticeSubjectDeepLink -> {
          // Only the first element of the pair is used; it carries the colon-separated subject
          // string.
          val pair = getMorePracticeSubjectIdentifier(action)
          pair?.let {
            val first = it.first.toString()
            parseSubject(first)?.also { arguments ->
              coterieFeedViewModel.getCoterieFromCoterieDetail(arguments.identifier,
                  openPreview = openPreview, afterDeeplinkGoDo = afterDeeplinkGoDo) { coterieDetail ->
                if (coterieDetail.me != null) {
                  coterieDetail.space?.run { dispatchPunchSubject(arguments, this, afterDeeplinkGoDo) }
                }
              }
            }
          }
        }

        else -> {
        }
      }
    }
  }

  private class TopicEditorOpener(private val router: DeepLinkRouter,
                                  private val identifier: String,
                                  private val afterDeeplinkGoDo: (() -> Unit)?) : Consumer<Topic> {
    override fun accept(topic: Topic) {
      router.showTopicDialog(topic, identifier, afterDeeplinkGoDo)
    }
  }


  private fun showTopicDialog(topic: Topic, identifier: String,
                              afterDeeplinkGoDo: (() -> Unit)?) {
    // The editor opens only after the permission check calls this block.
    topic.checkEditPermission(coterieFeedViewModel, identifier) {
      when (topic.type) {
        TopicType.TOPIC.type, TopicType.VOTE.type -> {
          val coterie = SingleCoterieCache.getCoterie(identifier)
          coterie?.space?.run {
            val topicId = topic.id
            NewEditorActivity.openEditor(context as Activity, "TOPIC_EDITOR", this, contentId = topicId)
          }
        }

        TopicType.CHECK_IN_NOTE.type -> {
          topic.activity_id?.let { activityId ->
            punchViewModel.getPunchCalendarByTime(identifier, activityId) { subject_activities ->
              NewEditorActivity.openEditor(context,
                  "PUNCH_EDITOR",
                  SingleCoterieCache.getCoterie(identifier)?.space,
                  contentId = topic.id,
                  spaceActivity = subject_activities,
                  typeEditorExtModel = TypeEditorExtModel(
                      activity_id = activityId,
                      subject_id = topic.check_in_subject_id ?: "",
                      cardType = topic.topicCardType()
                  ),
                  requestCode = RequestCodes.getCode())
            }
          }
        }
      }
      // Runs for every topic type, including types that open nothing, and before the punch
      // calendar request completes.
      afterDeeplinkGoDo?.invoke()
    }
  }

  private fun dispatchPunchSubject(subject: ParseSubject,
                                   space: Coterie,
                                   afterDeeplinkGoDo: (() -> Unit)?) {
    // Every path that runs through this callback ends by invoking afterDeeplinkGoDo exactly once.
    punchViewModel.getPermissionByName(subject.identifier) {
      if (it.is_authorized) {
        punchViewModel.getActivityWithFailure(subject.identifier, subject.subjectId, subject.data, successBlock = { spaceActivity ->
          punchViewModel.getSubjectDetail(subject.identifier, subject.subjectId, subject.themeId, data = subject.data,
              successBlock = { afterDeeplinkGoDo?.invoke() },
              failureBlock = { subjectDetail ->
                with(spaceActivity) {
                  // Attaches the detail to the activity before it is handed to
                  // DailySubjectActivity.
                  this.subject = subjectDetail
                }
                DailySubjectActivity.launch(context as Activity, subject.identifier, spaceActivity)
                afterDeeplinkGoDo?.invoke()
              })
        }, failureBlock = {
          // 先打开小组首页，再重新从通知结果进来
          NewHomeActivity.startWithCoterie(context as Activity, space, fromDeeplink = true)
          afterDeeplinkGoDo?.invoke()
        })
      } else {
        // no permission: open the group home page and tell the user
        NewHomeActivity.startWithCoterie(context as Activity, space, fromDeeplink = true)
        ToastUtils.show(getString2(R.string.dont_have_permission))
        afterDeeplinkGoDo?.invoke()
      }
    }
  }

  private fun parseSubject(doubleId: String): ParseSubject? {
    // Full web links are not subject strings, so they yield no ParseSubject.
    if (doubleId.startsWith("http")) {
      return null
    }
    // subjectId should be like "12345:1234567"
    val subjectParts = doubleId.split(":")
    val identifier = subjectParts.getOrNull(0)
    val subjectMsgId = subjectParts.getOrNull(1)
    val subjectTimestamp = subjectParts.getOrNull(2)
    return ParseSubject(identifier, subjectMsgId, subjectTimestamp)
  }

}
