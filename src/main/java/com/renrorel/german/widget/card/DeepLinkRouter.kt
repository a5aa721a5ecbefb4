/*
 * Routes deep-link URLs to screens of the app from an activity context, through two entry points.
 * processUrl maps a parsed DeepLink onto feed view-model loads, and handleDeepLink tries the
 * DeepLinkParsers matchers in a fixed order, with the in-app browser as the fallback. Most routes
 * first load the group (coterie) detail through gotoCoterieWithFinishBlock or
 * getCoterieFromCoterieDetail. They then branch on membership (me non-null) before opening the
 * group home, an editor, a comment thread or a punch subject screen. The optional
 * afterDeeplinkGoDo callback is passed down each chain and invoked when the chain reaches a launch
 * or certain handled failures. View models come from the hosting activity, so context must be an
 * AppCompatActivity, and the subscriptions in gotoModifyTopic, gotoTopicDetail and
 * loadTopicForReply are bound to that activity's lifecycle.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.AppNavigator
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string
import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicType
import com.renrorel.german.widget.card.CoterieFeedViewModel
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
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.room.EmptyResultSetException
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.extension.string as stringRes
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.Permissions
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.req.TopicReq
import com.renrorel.german.network.viewmodel.CommentViewModel
import com.renrorel.german.network.viewmodel.WalletViewModel
import com.renrorel.german.ui.browser.BrowserActivity
import com.renrorel.german.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.german.ui.home.coterie.detail.CommentDetailActivity
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.me.MyBillActivity
import com.renrorel.german.ui.me.MyBillDetailActivity
import com.renrorel.german.ui.me.MyWalletActivity
import com.renrorel.german.widget.card.DeepLinkParsers as AppUtils
import com.renrorel.german.utils.ParseCommentOrReply
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * DeepLinkRouter 负责处理各种 deep link 跳转逻辑。
 * 每个类型为独立函数，branch 只负责分发。
 */
class DeepLinkRouter(val context: Context) {

  /**
   * Same as calling the constructor; the context still has to be an AppCompatActivity for any
   * route that reaches a view model.
   */
  companion object {
    fun create(context: Context): DeepLinkRouter {
      return DeepLinkRouter(context)
    }
  }

  /**
   * Resolved on first use and scoped to the hosting activity. A context that is not an
   * AppCompatActivity turns the ClassCastException into an IllegalArgumentException at that first
   * use, not at construction.
   */
  private val viewModelProvider by lazy {
    try {
      ViewModelProviders.of(context as AppCompatActivity)
    } catch (e: ClassCastException) {
      throw IllegalArgumentException("deeplink 必须由 Activity 发起")
    }
  }
  /**
   * Both come lazily from the activity-scoped provider, so they are the same instances any other
   * code on this activity gets for these classes.
   */
  private val coterieFeedViewModel by lazy { viewModelProvider.get(CoterieFeedViewModel::class.java) }
  private val punchViewModel by lazy { viewModelProvider.get(PunchViewModel::class.java) }

  /**
   * Error handler for the topic lookup in processUrl: a failed lookup is swallowed, so no editor
   * opens and afterDeeplinkGoDo is not called.
   */
  private object IgnoreErrorConsumer : Consumer<Throwable> {
    private fun ignoreError(error: Throwable) {
      // ignore this error
    }

    override fun accept(t: Throwable) {
      ignoreError(t)
    }
  }

  /**
   * The identifier starts as the feed cache identifier, or "" when that is null, and is replaced
   * by the cached coterie's space identifier when that exists and is non-empty. Example: the feed
   * cache holds "A" and the cached coterie for "A" has space.identifier "B", so every branch below
   * uses "B". When parseUri gives null, or the type has no branch, nothing happens and the
   * callback is not run.
   */
  fun processUrl(url: String, openPreview: Boolean = false, afterDeeplinkGoDo: (() -> Unit)? = null) {
    val coterieDetail = SingleCoterieCache.getCoterie(CoterieFeedCache.getInstance().getIdentifier())
    var identifer = CoterieFeedCache.getInstance().getIdentifier() ?: ""
    // 根据当前小组判断不同的跳转链接
    if (coterieDetail != null && coterieDetail.space != null && coterieDetail.space!!.identifier.isNotEmpty()) {
      identifer = coterieDetail.space!!.identifier
    }
    url.parseUri()?.let { action ->
      when (action) {
        is DeepLink.TopicEditDeepLink -> {
          // Fetches the topic by id within the resolved group. On success TopicEditorOpener runs
          // the edit-permission check and opens an editor; on failure IgnoreErrorConsumer drops
          // the error.
          coterieFeedViewModel
              .getTopicFromId(identifer, action.topicId)
              .subscribe(TopicEditorOpener(this, identifer, afterDeeplinkGoDo), IgnoreErrorConsumer)
        }

        is DeepLink.GoodsDetailDeepLink -> {
          // ?goods_id=xxx&identifier=xxx
          val pair = getGoodsLinkIds(action) ?: return
          // When the goods ids can't be extracted, the `?: return` above leaves processUrl at
          // once. The pair is passed to openGoodsDetail in reverse order, second element first.
          coterieFeedViewModel.getCoterieFromCoterieDetail(identifer, openPreview, afterDeeplinkGoDo) {
            AppNavigator.openGoodsDetail(context as AppBaseActivity, pair.second, pair.first)
          }
        }
        is DeepLink.NoticeListDeepLink -> {
          // pair.second must be a String that names a NewNoticeType constant. A non-String fails
          // the cast with ClassCastException, and an unknown name makes Enum.valueOf throw
          // IllegalArgumentException inside the load callback.
          val pair = getNoticeListLinkIds(action)
          val act = context as Activity
          coterieFeedViewModel.getCoterieFromCoterieDetail(identifer, openPreview, afterDeeplinkGoDo) { detail ->
            detail.space?.run {
              NewHomeActivity.startWithCoterie(act, this, noticeType = NewNoticeType.valueOf(pair.second as String),
                  fromDeeplink = true)
            }
          }
        }
        is DeepLink.ReplayLiveDeepLink -> {
          // The replay screen gets pair.first unchanged and pair.second cast to String; a
          // non-String second value throws ClassCastException when the coterie has loaded.
          val pair = getLiveReplayLinkIds(action)
          coterieFeedViewModel.getCoterieFromCoterieDetail(identifer, openPreview, afterDeeplinkGoDo) {
            ReplayLiveActivity.start(context as AppCompatActivity,
                pair.first, pair.second as String)
          }
        }
        is DeepLink.LiveListDeepLink -> {
          identifer.let { identifier ->
            coterieFeedViewModel.getCoterieFromCoterieDetail(identifier, openPreview, afterDeeplinkGoDo) { coterieDetail ->
              coterieDetail.space?.preview?.let {
                // The preview value is compared as text. The literal "null" shows the join dialog,
                // "all" or "top10" open the live list, and any other value, or a null preview or
                // space, opens nothing.
                when (it) {
                  "null" -> {
                    context.showJoinSpaceDialog(identifier)
                  }
                  "all", "top10" -> {
                    LiveListActivity.start(context as Activity, identifier)
                  }
                }
              }
            }
          }
        }
        is DeepLink.MoreSubjectDeepLink -> {
          // Unlike the live-list branch, this one opens LiveListActivity as soon as the coterie
          // loads, with no check of space.preview.
          identifer.let { identifier ->
            coterieFeedViewModel.getCoterieFromCoterieDetail(identifier, openPreview, afterDeeplinkGoDo) {
              LiveListActivity.start(context as Activity, identifier)
            }
          }
        }

        is DeepLink.MorePracticeSubjectDeepLink -> {
          // Only the first element of the pair is used, turned into text and parsed as
          // "identifier:subjectId[:timestamp]". A value starting with "http" gives null, so
          // nothing opens.
          val pair = getMorePracticeSubjectIdentifier(action)
          pair?.let {
            val first = it.first.toString()
            // The group for this route is the identifier parsed from the link, not the one
            // resolved at the top of processUrl.
            parseSubject(first)?.also { arguments ->
              coterieFeedViewModel.getCoterieFromCoterieDetail(arguments.identifier,
                  openPreview = openPreview, afterDeeplinkGoDo = afterDeeplinkGoDo) { coterieDetail ->
                if (coterieDetail.me != null) {
                  // Only members (me non-null) with a non-null space go on to the permission and
                  // activity chain in dispatchPunchSubject.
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

  /**
   * Adapts the Rx success Consumer to showTopicDialog, carrying the identifier and callback that
   * are captured when the link is handled.
   */
  private class TopicEditorOpener(private val router: DeepLinkRouter,
                                  private val identifier: String,
                                  private val afterDeeplinkGoDo: (() -> Unit)?) : Consumer<Topic> {
    override fun accept(topic: Topic) {
      router.showTopicDialog(topic, identifier, afterDeeplinkGoDo)
    }
  }


  /**
   * Everything below runs only inside the block that checkEditPermission calls with
   * permissionsViewModel. Topic types other than the three handled open nothing but still reach
   * the callback.
   */
  private fun showTopicDialog(topic: Topic, identifier: String,
                              afterDeeplinkGoDo: (() -> Unit)?) {
    topic.checkEditPermission(permissionsViewModel, identifier) {
      when (topic.type) {
        // The editor opens only when SingleCoterieCache already holds the group and its space.
        // Otherwise nothing opens, though the callback below still runs.
        TopicType.TOPIC.type, TopicType.VOTE.type -> {
          val coterie = SingleCoterieCache.getCoterie(identifier)
          coterie?.space?.run {
            val topicId = topic.id
            NewEditorActivity.openEditor(context as Activity, "TOPIC_EDITOR", this, contentId = topicId)
          }
        }

        // A check-in note without activity_id opens nothing. Otherwise the activity is loaded
        // first, subjectId falls back to "" when check_in_subject_id is null, and each open takes
        // a new request code from RequestCodes.
        TopicType.CHECK_IN_NOTE.type -> {
          topic.activity_id?.let { activityId ->
            punchViewModel.getActivity(identifier, activityId) { subject_activities ->
              NewEditorActivity.openEditor(context,
                  "PUNCH_EDITOR",
                  SingleCoterieCache.getCoterie(identifier)?.space,
                  contentId = topic.id,
                  spaceActivity = subject_activities,
                  typeEditorExtModel = TypeEditorExtModel(
                      activityId = activityId,
                      subjectId = topic.check_in_subject_id ?: "",
                      cardType = topic.topicCardType()
                  ),
                  requestCode = RequestCodes.getCode())
            }
          }
        }
      }
      // Runs synchronously once the when finishes. For a check-in note this happens before the
      // asynchronous getActivity result opens the editor.
      afterDeeplinkGoDo?.invoke()
    }
  }

  /**
   * Chain: permission by identifier, then the activity, then the subject detail, then the launch.
   * Every exit ends by invoking afterDeeplinkGoDo.
   */
  internal fun dispatchPunchSubject(subject: ParseSubject,
                                   space: Coterie,
                                   afterDeeplinkGoDo: (() -> Unit)?) {
    // An unauthorized member gets the group home plus a toast instead of the subject screen.
    punchViewModel.getPermissionByName(subject.identifier) {
      if (it.is_authorized) {
        // If the activity load fails, the group home opens instead. If only the subject detail
        // fails, the callback runs with no screen opened.
        punchViewModel.getActivityWithFailure(subject.identifier, subject.subjectId, subject.data, successBlock = { spaceActivity ->
          punchViewModel.getSubjectDetail(subject.identifier, subject.subjectId, subject.themeId,
              failed = { afterDeeplinkGoDo?.invoke() },
              callback = { subjectDetail ->
                with(spaceActivity) {
                  // The subject detail is stored on the loaded activity object, so
                  // DailySubjectActivity receives both in one value.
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
        // Uses the string extension with R.string.dont_have_permission; the toast is shown right
        // after the home screen is started.
        ToastUtils.show(string(R.string.dont_have_permission))
        afterDeeplinkGoDo?.invoke()
      }
    }
  }

  /**
   * Splits on ":" and keeps at most three parts; missing parts become null and any extra parts are
   * dropped. Example: "12345:1234567" gives identifier "12345", message id "1234567" and timestamp
   * null, and "" gives identifier "" with both others null.
   */
  private fun parseSubject(doubleId: String): ParseSubject? {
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


    /**
     * Created on first use from the activity's own store; the context cast also happens at that
     * first use.
     */
    private val commentViewModel by lazy { ViewModelProvider(context as AppCompatActivity).get(CommentViewModel::class.java) }

    private val coterieViewModel by lazy { ViewModelProvider(context as AppCompatActivity).get(CoterieViewModel::class.java) }

    private val walletViewModel by lazy { ViewModelProvider(context as AppCompatActivity).get(WalletViewModel::class.java) }

    /**
     * Unlike the lazy view models, this one is resolved during construction with
     * PermissionsViewModelFactory. Building a router on a context that is not an AppCompatActivity
     * therefore throws ClassCastException at once.
     */
    private var permissionsViewModel =
        ViewModelProviders.of(context as AppCompatActivity, PermissionsViewModel.PermissionsViewModelFactory())
            .get(PermissionsViewModel::class.java)

    /**
     * In visitor mode with notice type mine, a fixed identifier literal replaces the given
     * identifier; otherwise the given one is used. Members land on the home screen at the given
     * tab, and non-members get the preview, because openPreview defaults to true. No completion
     * callback is passed.
     */
    fun openCoterieNotice(identifier: String, newNotifyType: NewNoticeType?) {
        gotoCoterieWithFinishBlock(
            if (AppUtils.isVisitorMode() && newNotifyType == NewNoticeType.mine) "sBAKAgj" else identifier
        ) {
            it.space?.let { space ->
                NewHomeActivity.openCoterie(
                    context as Activity,
                    space,
                    tab = newNotifyType,
                    isWaitingApprove = true
                )
            }
        }
    }

    // 入口
    fun handleDeepLink(jumpUrl: String, afterDeeplinkGoDo: (() -> Unit)? = null) {
        // In visitor mode the preview screen for non-members is suppressed; outside visitor mode
        // it is shown.
        val openPreview = !AppUtils.isVisitorMode()

        AppUtils.logDebug("deepLinkGoAll jumpUrl = $jumpUrl")
        // The first parser that returns non-null wins, so the order decides routing for URLs that
        // several parsers accept. Each handler runs its parser again to read the values.
        // parseCourseComment matches go to openGoCreateLive, and unmatched URLs go to the browser
        // without running the callback.
        when {
            AppUtils.parseGoAll(jumpUrl) != null -> openGoAll(afterDeeplinkGoDo)
            AppUtils.parseNewsPaper(jumpUrl) != null -> openGoNewsPaper(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseModifyTopic(jumpUrl) != null -> openGotoModifyTopic(jumpUrl, afterDeeplinkGoDo)
            AppUtils.parseMyBillList(jumpUrl) != null -> openMyBillList(afterDeeplinkGoDo)
            AppUtils.parseBillDetail(jumpUrl) != null -> openGoBillDetail(jumpUrl, afterDeeplinkGoDo)
            AppUtils.parseMyAccount(jumpUrl) != null -> openMyAccount(afterDeeplinkGoDo)
            AppUtils.parseApplyCoterie(jumpUrl) != null -> openGoApplyCoterie(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseNotice(jumpUrl) != null -> openGoNotice(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseClaimCustomerService(jumpUrl) != null -> openGoClaimCustomerService(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseCommentReply(jumpUrl) != null -> openGoCommentReply(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseLearningSubject(jumpUrl) != null -> openGoLearningSubject(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseLearningDetail(jumpUrl) != null -> openGoLearningDetail(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseLiveRecord(jumpUrl) != null -> openGoLiveRecord(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseLiveList(jumpUrl) != null -> openGoLiveList(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseBannerList(jumpUrl) != null -> openGoBannerList(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseAnnouncementList(jumpUrl) != null -> openGoAnnouncementList(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parsePreviewMyClass(jumpUrl) != null -> openGoPreviewMyClass(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseCourseCommentReply(jumpUrl) != null -> openGoCourseCommentReply(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseCourseComment(jumpUrl) != null -> openGoCreateLive(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseMemberDetail(jumpUrl) != null -> openGoMemberDetail(jumpUrl, afterDeeplinkGoDo, openPreview)
            (AppUtils.parseAnnouncement(jumpUrl) != null) -> openGoAnnouncement(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseHome(jumpUrl) != null -> openGoHome(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseMine(jumpUrl) != null -> openGoMine(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseSpace(jumpUrl) != null -> openGoSpace(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseAnnouncementListMyClass(jumpUrl) != null -> openGoAnnouncementListMyClass(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseSelectClass(jumpUrl) != null -> openGotoSelectClass(jumpUrl, afterDeeplinkGoDo, openPreview)
            AppUtils.parseEntryClass(jumpUrl) != null -> openGoEntryClass(jumpUrl, afterDeeplinkGoDo, openPreview)
            else -> openH5(jumpUrl)
        }
    }

    /**
     * A safe cast: when the context is not an Activity, nothing opens and the callback is not run.
     */
    private fun openGoAll(afterDeeplinkGoDo: (() -> Unit)?) {
        (context as? Activity)?.let {
            NewHomeActivity.start(it, null, goAll = true)
            afterDeeplinkGoDo?.invoke()
        }
    }

    /**
     * The Activity check runs before the coterie load, so a non-Activity context skips the load
     * entirely.
     */
    private fun openGoNewsPaper(jumpUrl: String, afterDeeplinkGoDo: (() -> Unit)?, openPreview: Boolean) {
        AppUtils.parseNewsPaper(jumpUrl)?.let { pair ->
            (context as? Activity)?.let { activity ->
                gotoCoterieWithFinishBlock(pair.first, afterDeeplinkGoDo, openPreview = openPreview) { coterieDetail ->
                    coterieDetail.space?.let { space ->
                        NewHomeActivity.openCoterie(activity, space, isWaitingApprove = true)
                    }
                }
            }
        }
    }

    /**
     * From the call order, pair.first is the group identifier and pair.second is the topic id.
     */
    private fun openGotoModifyTopic(jumpUrl: String, afterDeeplinkGoDo: (() -> Unit)?) {
        //跳转到编辑话题
        AppUtils.parseModifyTopic(jumpUrl)?.let {
            gotoModifyTopic(it.second, it.first, afterDeeplinkGoDo)
        }
    }

    /**
     * Like openGoAll, a context that is not an Activity skips both the launch and the callback.
     */
    private fun openMyBillList(afterDeeplinkGoDo: (() -> Unit)?) {
        (context as? Activity)?.let {
            MyBillActivity.launch(it)
            afterDeeplinkGoDo?.invoke()
        }
    }

    /**
     * The parser result itself is the bill id that is passed to getBillDetail.
     */
    private fun openGoBillDetail(jumpUrl: String, afterDeeplinkGoDo: (() -> Unit)?) {
        AppUtils.parseBillDetail(jumpUrl)?.let {
            getBillDetail(it, afterDeeplinkGoDo)
        }
    }

    /**
     * Uses a hard cast, unlike the nearby bill routes, so a context that is not an Activity throws
     * ClassCastException.
     */
    private fun openMyAccount(afterDeeplinkGoDo: (() -> Unit)?) {
        MyWalletActivity.launch(context as Activity)
        afterDeeplinkGoDo?.invoke()
    }

    private fun openGoApplyCoterie(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        // notMemberFun is an empty block, so non-members get only the preview, and only when
        // openPreview is true.
        AppUtils.parseApplyCoterie(jumpUrl)?.let { pair ->
            gotoCoterieWithFinishBlock(
                pair.first,
                afterDeeplinkGoDo,
                openPreview = openPreview,
                notMemberFun = { }
            ) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    NewHomeActivity.openCoterie(context as Activity, space, isWaitingApprove = true)
                }
            }
        }
    }

    /**
     * Members land on the group home at the join_apply notice tab.
     */
    private fun openGoNotice(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseNotice(jumpUrl)?.let {
            gotoCoterieWithFinishBlock(it, afterDeeplinkGoDo, openPreview = openPreview) { coterieDetailResponse ->
                coterieDetailResponse.space?.let { space ->
                    NewHomeActivity.openCoterie(
                        context as Activity,
                        space,
                        tab = NewNoticeType.join_apply,
                        isWaitingApprove = true
                    )
                }
            }
        }
    }

    /**
     * Members land on the group home at the chat_helper tab.
     */
    private fun openGoClaimCustomerService(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseClaimCustomerService(jumpUrl)?.let {
            gotoCoterieWithFinishBlock(it, afterDeeplinkGoDo, openPreview = openPreview) { coterieDetailResponse ->
                coterieDetailResponse.space?.let { space ->
                    NewHomeActivity.openCoterie(
                        context as Activity,
                        space,
                        tab = NewNoticeType.chat_helper,
                        isWaitingApprove = true
                    )
                }
            }
        }
    }

    /**
     * afterDeeplinkGoDo is not given to gotoCoterieWithFinishBlock but to loadTopicForReply. It
     * therefore runs only inside the member's reply chain, and non-members never trigger it.
     */
    private fun openGoCommentReply(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseCommentReply(jumpUrl)?.let { reply ->
            gotoCoterieWithFinishBlock(reply.coterieId, openPreview = openPreview) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    loadTopicForReply(space, reply, afterDeeplinkGoDo = afterDeeplinkGoDo)
                }
            }
        }
    }

    /**
     * Same pattern as the comment route: the callback is handed to gotoPunchSubject, so it runs
     * only for members.
     */
    private fun openGoLearningSubject(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseLearningSubject(jumpUrl)?.let { subject ->
            gotoCoterieWithFinishBlock(subject.coterieId, openPreview = openPreview) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    gotoPunchSubject(subject, space, afterDeeplinkGoDo)
                }
            }
        }
    }

    /**
     * Same as the learning-subject route, driven by the learning-detail parser.
     */
    private fun openGoLearningDetail(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseLearningDetail(jumpUrl)?.let { subject ->
            gotoCoterieWithFinishBlock(subject.coterieId, openPreview = openPreview) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    gotoPunchSubject(subject, space, afterDeeplinkGoDo)
                }
            }
        }
    }

    /**
     * Only pair.first, the group identifier, is read; members land on the group home.
     */
    private fun openGoLiveRecord(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseLiveRecord(jumpUrl)?.let { pair ->
            gotoCoterieWithFinishBlock(pair.first, afterDeeplinkGoDo, openPreview = openPreview) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    NewHomeActivity.openCoterie(context as Activity, space, isWaitingApprove = true)
                }
            }
        }
    }

    /**
     * The parser result is the identifier itself. Non-members get the preview at most, because
     * notMemberFun is empty.
     */
    private fun openGoLiveList(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseLiveList(jumpUrl)?.let {
            gotoCoterieWithFinishBlock(
                it,
                afterDeeplinkGoDo,
                openPreview = openPreview,
                notMemberFun = { }
            ) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    NewHomeActivity.openCoterie(context as Activity, space, isWaitingApprove = true)
                }
            }
        }
    }

    /**
     * Only pair.first is read; members land on the group home and non-members get the preview at
     * most.
     */
    private fun openGoBannerList(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseBannerList(jumpUrl)?.let { pair ->
            gotoCoterieWithFinishBlock(
                pair.first,
                afterDeeplinkGoDo,
                openPreview = openPreview,
                notMemberFun = { }
            ) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    NewHomeActivity.openCoterie(context as Activity, space, isWaitingApprove = true)
                }
            }
        }
    }

    /**
     * Only pair.first is read; members open the group home.
     */
    private fun openGoAnnouncementList(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseAnnouncementList(jumpUrl)?.let { pair ->
            gotoCoterieWithFinishBlock(pair.first, afterDeeplinkGoDo, openPreview = openPreview) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    NewHomeActivity.openCoterie(context as Activity, space, isWaitingApprove = true)
                }
            }
        }
    }

    /**
     * Only pair.first is read; members open the group home.
     */
    private fun openGoPreviewMyClass(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parsePreviewMyClass(jumpUrl)?.let { pair ->
            gotoCoterieWithFinishBlock(pair.first, afterDeeplinkGoDo, openPreview = openPreview) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    NewHomeActivity.openCoterie(context as Activity, space, isWaitingApprove = true)
                }
            }
        }
    }

    /**
     * The group identifier comes from triple.first, and members land on the group home.
     */
    private fun openGoCourseCommentReply(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseCourseCommentReply(jumpUrl)?.let { triple ->
            gotoCoterieWithFinishBlock(triple.first, afterDeeplinkGoDo, openPreview = openPreview) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    NewHomeActivity.openCoterie(context as Activity, space, isWaitingApprove = true)
                }
            }
        }
    }

    /**
     * The group comes from the parsed comment's coterieId, and members land on the group home.
     */
    private fun openGoCreateLive(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseCourseComment(jumpUrl)?.let { comment ->
            gotoCoterieWithFinishBlock(comment.coterieId, afterDeeplinkGoDo, openPreview = openPreview) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    NewHomeActivity.openCoterie(context as Activity, space, isWaitingApprove = true)
                }
            }
        }
    }

    /**
     * pair.first selects the group, and members land on the group home.
     */
    private fun openGoMemberDetail(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseMemberDetail(jumpUrl)?.let { pair ->
            gotoCoterieWithFinishBlock(pair.first, afterDeeplinkGoDo, openPreview = openPreview) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    NewHomeActivity.openCoterie(context as Activity, space, isWaitingApprove = true)
                }
            }
        }
    }

    /**
     * Members land on the group home at the notification_helper tab.
     */
    private fun openGoAnnouncement(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseAnnouncement(jumpUrl)?.let {
            gotoCoterieWithFinishBlock(it, afterDeeplinkGoDo, openPreview = openPreview) { coterieDetailResponse ->
                coterieDetailResponse.space?.let { space ->
                    NewHomeActivity.openCoterie(
                        context as Activity,
                        space,
                        tab = NewNoticeType.notification_helper,
                        isWaitingApprove = true
                    )
                }
            }
        }
    }

    /**
     * pair.first selects the group, and members open the group home.
     */
    private fun openGoHome(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseHome(jumpUrl)?.let { pair ->
            gotoCoterieWithFinishBlock(pair.first, afterDeeplinkGoDo, openPreview = openPreview) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    NewHomeActivity.openCoterie(context as Activity, space, isWaitingApprove = true)
                }
            }
        }
    }

    /**
     * The parser result is the identifier, and members open the group home.
     */
    private fun openGoMine(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseMine(jumpUrl)?.let {
            gotoCoterieWithFinishBlock(it, afterDeeplinkGoDo, openPreview = openPreview) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    NewHomeActivity.openCoterie(context as Activity, space, isWaitingApprove = true)
                }
            }
        }
    }

    /**
     * Non-members get the preview at most, because notMemberFun is empty.
     */
    private fun openGoSpace(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseSpace(jumpUrl)?.let { pair ->
            gotoCoterieWithFinishBlock(
                pair.first,
                afterDeeplinkGoDo,
                openPreview = openPreview,
                notMemberFun = { }
            ) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    NewHomeActivity.openCoterie(context as Activity, space, isWaitingApprove = true)
                }
            }
        }
    }

    /**
     * pair.first selects the group, and members open the group home.
     */
    private fun openGoAnnouncementListMyClass(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseAnnouncementListMyClass(jumpUrl)?.let { pair ->
            gotoCoterieWithFinishBlock(pair.first, afterDeeplinkGoDo, openPreview = openPreview) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    NewHomeActivity.openCoterie(context as Activity, space, isWaitingApprove = true)
                }
            }
        }
    }

    /**
     * The parser result is the identifier, and members open the group home.
     */
    private fun openGotoSelectClass(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseSelectClass(jumpUrl)?.let {
            gotoCoterieWithFinishBlock(it, afterDeeplinkGoDo, openPreview = openPreview) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    NewHomeActivity.openCoterie(context as Activity, space, isWaitingApprove = true)
                }
            }
        }
    }

    /**
     * pair.second is passed positionally as inviterId, so a non-member's preview screen receives
     * it.
     */
    private fun openGoEntryClass(
        jumpUrl: String,
        afterDeeplinkGoDo: (() -> Unit)?,
        openPreview: Boolean
    ) {
        AppUtils.parseEntryClass(jumpUrl)?.let { pair ->
            gotoCoterieWithFinishBlock(pair.first, afterDeeplinkGoDo, pair.second, openPreview) { coterieDetail ->
                coterieDetail.space?.let { space ->
                    NewHomeActivity.openCoterie(context as Activity, space, isWaitingApprove = true)
                }
            }
        }
    }

    /**
     * The fallback for every unmatched URL; afterDeeplinkGoDo is never invoked on this path.
     */
    private fun openH5(jumpUrl: String) {
        BrowserActivity.launch(context, jumpUrl)
    }

    //跳转到编辑话题
    private fun gotoModifyTopic(topicId: String, identifier: String, afterDeeplinkGoDo: (() -> Unit)?) {
        // isUpload 0 or 2 shows the not-editable toast and runs the callback; any other value, for
        // example 1, goes to gotoTopicDetail without the callback. Room's EmptyResultSetException,
        // meaning no stored row, also goes to the detail, and any other error is dropped without
        // the callback.
        val topicEditorRepository: TopicEditorRepository = TopicEditorRepository()
        val uploadTopic = topicEditorRepository.getUploadTopic(identifier)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    if (it.isUpload != 0 && it.isUpload != 2) {
                        gotoTopicDetail(topicId, identifier)
                    } else {
                        ToastUtils.show(context.stringRes(R.string.is_not_enable_edit_topic))
                        afterDeeplinkGoDo?.invoke()
                    }
                },
                {
                    if (it is EmptyResultSetException) {
                        //数据库中不存在该话题
                        gotoTopicDetail(topicId, identifier)
                    }
                }
            )

        // Ties the subscription to the activity lifecycle through RxTransformers; the context must
        // be a FragmentActivity.
        RxTransformers.bindToActivityLifecycle(uploadTopic, context as FragmentActivity)
    }

    private fun gotoTopicDetail(topicId: String, identifier: String, afterDeeplinkGoDo: (() -> Unit)? = null) {
        // Topic detail errors pass through handleCoterieError and then reach an empty handler, so
        // nothing opens on failure.
        val subscribe = RxTransformers.applySchedulers(TopicReq.topicDetail(identifier, topicId, true))
            .compose(RxTransformers.handleCoterieError(identifier))
            .subscribe({ topic ->
                // Preview is forced off. Non-members see nothing, and members get the edit check
                // for the loaded topic. The callback, null from gotoModifyTopic, runs once here.
                gotoCoterieWithFinishBlock(identifier, afterDeeplinkGoDo, openPreview = false) {
                    showTopicDialog(topic, identifier, null)
                }
            }, {})

        RxTransformers.bindToActivityLifecycle(subscribe, context as FragmentActivity)
    }

    private fun getBillDetail(
        id: String, afterDeeplinkGoDo: (() -> Unit)?
    ) {
        // The bill is loaded by id, and the launch and callback happen only when the context is an
        // Activity.
        walletViewModel.loadBillDetail(id) { bill ->
            (context as? Activity)?.let {
                MyBillDetailActivity.launch(it, bill)
                afterDeeplinkGoDo?.invoke()
            }
        }
    }

    // 未加入空间时按需打开预览并执行 notMemberFun，已加入时执行 deepLinkFun
    fun gotoCoterieWithFinishBlock(
        identifier: String,
        afterDeeplinkGoDo: (() -> Unit)? = null,
        inviterId: String? = null,
        openPreview: Boolean = true,
        notMemberFun: ((CoterieDetailResponse) -> Unit)? = null,
        deepLinkFun: (CoterieDetailResponse) -> Unit
    ) {
        // me null means the user has not joined. Such users get the preview only when openPreview
        // is true, then notMemberFun if one was given, while members get deepLinkFun.
        coterieViewModel.loadCoterieDetail(identifier) {
            //查看是否加入了空间
            if (it.me == null) {
                //未加入
                if (openPreview) {
                    NewCoteriePreviewActivity.start(
                        context as Activity,
                        it,
                        inviterId = inviterId
                    )
                }
                notMemberFun?.invoke(it)
            } else {
                deepLinkFun.invoke(it)
            }
            // Runs after either branch, synchronously. When deepLinkFun starts asynchronous work,
            // the callback fires before that work completes.
            afterDeeplinkGoDo?.invoke()
        }
    }

    /**
     * 去打卡界面
     */
    private fun gotoPunchSubject(
        subject: ParseSubject,
        coterie: Coterie,
        afterDeeplinkGoDo: (() -> Unit)?
    ) {
        // The field permissionsViewModel already put a PermissionsViewModel in this activity's
        // store during construction, so this lookup returns that same instance.
        AppUtils.logDebug("parseSubject = ${subject.subjectId}")

        ViewModelProvider(context as AppCompatActivity).get(PermissionsViewModel::class.java)
            .checkPermission(
                subject.coterieId,
                subject.memberId,
                Permissions.punch_card_participation.name,
                true
            ) {
                // Once checkPermission calls this block for punch-card participation, the subject
                // detail is loaded, and the callback runs in that load's completion block.
                punchViewModel.loadSubjectDetail(subject.coterieId, subject.subjectId) {
                    afterDeeplinkGoDo?.invoke()
                }
            }
    }

    internal fun loadTopicForReply(
        coterie: Coterie,
        reply: ParseCommentOrReply,
        redirectToReplyDetail: Boolean = false,
        afterDeeplinkGoDo: (() -> Unit)? = null
    ) {
        // A reply without a topic id returns here without calling the callback.
        val topicId = reply.topicId ?: return
        val disposable = RxTransformers.applySchedulers(TopicReq.topicDetail(coterie.identifier, topicId))
            .compose(RxTransformers.handleCoterieError(coterie.identifier))
            .subscribe(
                { topic ->
                    reply.commentId
                    // With a replyId, openTopicReply gets no topicDetail and takes the reply
                    // branch. Without one, the "topic" marker and the redirect flag choose between
                    // the comment and topic screens.
                    if (reply.replyId != null) {
                        openTopicReply(coterie, reply, topic, afterDeeplinkGoDo = afterDeeplinkGoDo)
                    } else {
                        openTopicReply(coterie, reply, topic, "topic", redirectToReplyDetail, afterDeeplinkGoDo)
                    }
                },
                {
                    // Only a server error whose code is not "expired_waitting_renewal" falls back
                    // to the group home and the callback; that code and non-server errors end
                    // silently.
                    if (it is ServerThrowable && it.errorResponse.error.code != "expired_waitting_renewal") {
                        NewHomeActivity.openCoterie(context as Activity, coterie, isWaitingApprove = true)
                        afterDeeplinkGoDo?.invoke()
                    }
                }
            )

        RxTransformers.bindToActivityLifecycle(disposable, context as FragmentActivity)
    }

    private fun openTopicReply(
        coterie: Coterie,
        params: ParseCommentOrReply,
        topic: Topic,
        topicDetail: String? = null,
        redirectToReplyDetail: Boolean = false,
        afterDeeplinkGoDo: (() -> Unit)? = null
    ) {
        // The comment is always loaded first, because every branch below opens a screen that needs
        // it.
        val commentId = params.commentId
        commentViewModel.loadCommentDetail(coterie.identifier, commentId, { comment ->
            // 有 topicDetail 且 afterDeeplinkGoDo 不为空时到此为止，否则继续跳转到回复
            topicDetail?.let {
                // The let block evaluates to afterDeeplinkGoDo?.invoke(), which is null when no
                // callback was given. The elvis below then also runs the reply branch whenever
                // replyId is set.
                if (redirectToReplyDetail) {
                    val activity = context as Activity
                    comment.topic = topic
                    CommentDetailActivity.launch(activity, comment, coterie.identifier, isTopic = true)
                    afterDeeplinkGoDo?.invoke()
                } else {
                    CoterieDetailActivity.launch(
                        context as Activity,
                        coterie.identifier,
                        topic.id,
                        comment,
                        from = "from_notify"
                    )
                    afterDeeplinkGoDo?.invoke()
                }
            } ?: params.replyId?.let { replyId ->
                comment.topic = topic
                // comment.topic is set just before this call, so the reply detail screen gets the
                // comment with its topic attached.
                gotoCommentReply(coterie, comment, replyId, afterDeeplinkGoDo)
            }
        })
    }

    /**
     * 跳转到回复评论（针对回复的评论）的详情
     */
    private fun gotoCommentReply(
        coterie: Coterie,
        comment: CommentReply,
        replyId: String,
        afterDeeplinkGoDo: (() -> Unit)?
    ) {
        // The reply is loaded by id and opened with its parent comment and the flag true; the
        // callback runs after the launch, and nothing runs if the load never calls back.
        commentViewModel.loadReplyDetail(coterie.identifier, replyId) { reply ->
            CommentDetailActivity.launch(context as Activity, comment, coterie.identifier, reply, true)
            afterDeeplinkGoDo?.invoke()
        }
    }
}
