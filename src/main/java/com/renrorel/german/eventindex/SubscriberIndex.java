/*
 * Maps subscriber classes to prebuilt EventBus subscriber descriptions, so the bus can find
 * handler methods by name and event class instead of scanning each class with reflection for
 * annotated methods. A static initializer builds one SimpleSubscriberInfo per subscriber class and
 * stores it in a shared static map through register. Each info lists method name, event class,
 * delivery thread mode and, in three cases, priority and sticky flag. EventBus, once given an
 * instance through its builder's addIndex, calls getSubscriberInfo for each class it walks during
 * registration and resolves the listed names to methods itself. The map is written only during
 * class initialization and only read afterwards, so every entry must be kept in step with the
 * handler methods it names.
 */
package com.renrorel.german.eventindex;

import com.renrorel.german.BaseApp;
import com.renrorel.german.NewHomeActivity;
import com.renrorel.german.SplashActivity;
import com.renrorel.german.api.response.SettingPermissionGroup;
import com.renrorel.german.ui.base.AppBaseActivity;
import com.renrorel.german.ui.base.BaseTopicActivity;
import com.renrorel.german.ui.common.ProfileActivity;
import com.renrorel.german.ui.common.ProfilePunchFragment;
import com.renrorel.german.ui.common.ProfileTopicFragment;
import com.renrorel.german.ui.common.photopicker.PickPhotoActivity;
import com.renrorel.german.ui.common.photopicker.PickPhotoPreviewActivity;
import com.renrorel.german.ui.common.photopicker.event.PickPreviewEvent;
import com.renrorel.german.ui.common.photopicker.ui.GridFragment;
import com.renrorel.german.ui.common.photopicker.ui.ListFragment;
import com.renrorel.german.ui.course.CourseDetailFragment;
import com.renrorel.german.ui.course.CourseFragment;
import com.renrorel.german.ui.course.CourseLessonFragment;
import com.renrorel.german.ui.course.LessonCommentDetailFragment;
import com.renrorel.german.ui.course.model.AddCommendSuccessEvent;
import com.renrorel.german.ui.editor.AbsEditorActivity;
import com.renrorel.german.ui.editor.AddGoodsActivity;
import com.renrorel.german.ui.editor.AddVoteActivity;
import com.renrorel.german.ui.editor.HotGoodsFragment;
import com.renrorel.german.ui.editor.NewEditorActivity;
import com.renrorel.german.ui.home.coterie.area.feed.AreaFeedActivity;
import com.renrorel.german.ui.home.coterie.detail.CommentDetailActivity;
import com.renrorel.german.ui.home.coterie.detail.CommentListFragment;
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity;
import com.renrorel.german.ui.home.coterie.TopicAction;
import com.renrorel.german.ui.home.coterie.feed.CoterieFragment;
import com.renrorel.german.ui.home.coterie.feed.CoterieNoneFragment;
import com.renrorel.german.ui.home.coterie.feed.CoteriePreviewFragment;
import com.renrorel.german.ui.home.coterie.feed.CoterieSettingFragment;
import com.renrorel.german.ui.home.coterie.feed.ImNoneFragment;
import com.renrorel.german.ui.home.coterie.feed.JoinSpaceApplyListFragment;
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity;
import com.renrorel.german.ui.home.coterie.feed.SettingNoneFragment;
import com.renrorel.german.ui.home.coterie.feed.topic.TopicsFragment;
import com.renrorel.german.ui.home.coterie.label.NormalLabelTopicActivity;
import com.renrorel.german.ui.home.coterie.live.LiveListActivity;
import com.renrorel.german.ui.home.coterie.live.LiveListFragment;
import com.renrorel.german.ui.home.coterie.live.PlayLiveActivity;
import com.renrorel.german.ui.home.coterie.punch.DailySubjectActivity;
import com.renrorel.german.ui.home.coterie.punch.PunchCalendarActivity;
import com.renrorel.german.ui.home.coterie.punch.PunchHistoryThemeFragment;
import com.renrorel.german.ui.home.coterie.punch.PunchSettingActivity;
import com.renrorel.german.ui.home.coterie.punch.originate.OriginatePunchActivity;
import com.renrorel.german.ui.home.coterie.punch.originate.event.CreatePunchThemeEvent;
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchDescriptionEvent;
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicSelectEvent;
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTimeRangeEvent;
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTitleEvent;
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchMessageEvent;
import com.renrorel.german.ui.home.coterie.setting.CoterieInfoDetailActivity;
import com.renrorel.german.ui.home.coterie.setting.CoterieInfoSettingActivity;
import com.renrorel.german.ui.home.coterie.setting.CoterieUserListActivity;
import com.renrorel.german.ui.home.coterie.setting.ExpiredUserListActivity;
import com.renrorel.german.ui.home.coterie.setting.JoinTypeActivity;
import com.renrorel.german.ui.home.coterie.setting.JoinWayActivity;
import com.renrorel.german.ui.home.coterie.setting.LabelSetActivity;
import com.renrorel.german.ui.home.coterie.setting.MyCardActivity;
import com.renrorel.german.ui.home.coterie.setting.SettingPermissionActivity;
import com.renrorel.german.ui.home.coterie.setting.UpdateTabColorEvent;
import com.renrorel.german.ui.home.coterie.setting.ValueEvent;
import com.renrorel.german.ui.home.coterie.setting.LabelTextEvent;
import com.renrorel.german.ui.home.coterie.setting.UserInfoEvent;
import com.renrorel.german.ui.home.coterie.setting.IdentifierLabel;
import com.renrorel.german.ui.home.coterie.setting.UpdateLabelEvent;
import com.renrorel.german.ui.home.coterie.setting.UpdateSwitchStatusEvent;
import com.renrorel.german.ui.home.coterie.setting.UserInfoCarrier;
import com.renrorel.german.ui.home.creation.CreateSpaceNameActivity;
import com.renrorel.german.ui.im.CreatePrivateChatFragment;
import com.renrorel.german.ui.im.GroupChatInfoFragment;
import com.renrorel.german.ui.im.ImChatActivity;
import com.renrorel.german.ui.im.ImFragment;
import com.renrorel.german.ui.im.setting.CreateChatFragment;
import com.renrorel.german.ui.im.setting.ExploreChildFragment;
import com.renrorel.german.ui.im.setting.ImSettingFragment;
import com.renrorel.german.ui.login.BindWXActivity;
import com.renrorel.german.ui.login.InputPhoneNumActivity;
import com.renrorel.german.ui.login.LoginActivity;
import com.renrorel.german.ui.mall.HomeGoodsFragment;
import com.renrorel.german.ui.me.MeFragment;
import com.renrorel.german.ui.me.MyFavoriteActivity;
import com.renrorel.german.ui.me.MyInfoActivity;
import com.renrorel.german.ui.me.MyTopicsActivity;
import com.renrorel.german.ui.me.UserFavoriteFragment;
import com.renrorel.german.ui.me.UserLikeFragment;
import com.renrorel.german.ui.me.UserPunchFragment;
import com.renrorel.german.ui.me.UserTopicFragment;
import com.renrorel.german.ui.media.audio.AudioSpeedEvent;
import com.renrorel.german.ui.media.audio.AudioStateEvent;
import com.renrorel.german.ui.notify.JoinRequestActivity;
import com.renrorel.german.ui.notify.NotifyFragment;
import com.renrorel.german.widget.MiniLiveFloatView;
import com.renrorel.german.widget.audio.FloatAudioView;
import com.renrorel.german.widget.card.ConditionItem;
import com.renrorel.german.widget.card.SearchKeyEmptyEvent;
import com.renrorel.german.widget.card.SearchKeyWordEvent;
import com.renrorel.german.widget.card.ColorIdWrapper;
import com.renrorel.german.widget.card.CheckVoteCompleteEvent;
import com.renrorel.german.widget.share.ShareToXActivity;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/*
  EventBus 订阅者索引：按订阅者类提供其订阅方法，无需反射查找
 */
public class SubscriberIndex implements SubscriberInfoIndex {

    /**
     * Keyed by the exact subscriber class, compared by Class equality. It is declared above the
     * static block because static initializers run in text order: declared below, it would still
     * be null when the first register call runs, and class initialization would fail.
     */
    private static final Map<Class<?>, SubscriberInfo> subscriberInfoMap = new HashMap<>();

    static {

        // Each SubscriberMethodInfo names a method that EventBus resolves with getDeclaredMethod
        // on this exact class, using the given event class as the single parameter type. A renamed
        // method or changed parameter type makes registration throw instead of silently skipping
        // the handler. The true argument is SimpleSubscriberInfo's shouldCheckSuperclass flag, and
        // every entry in this block passes true.
        register(new SimpleSubscriberInfo(PunchCalendarActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("datePickedEvent", com.renrorel.german.ui.home.coterie.punch.DatePickedEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("punchSucceedEvent", PunchTopicSelectEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("topicOperationEvent2", TopicAction.class, ThreadMode.MAIN)}));

        // Delivery is matched on the event class, here a class nested in LiveListFragment's
        // companion. Every posted SuccessParamsHolder instance reaches refresh on the main thread
        // for each registered LiveListActivity.
        register(new SimpleSubscriberInfo(LiveListActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("refresh", LiveListFragment.Companion.SuccessParamsHolder.class, ThreadMode.MAIN)}));

        // MAIN mode calls the handler directly when the post happens on the Android main thread
        // and queues it there otherwise. PickPreviewEvent is also taken by GridFragment, so one
        // post reaches both when both are registered.
        register(new SimpleSubscriberInfo(PickPhotoPreviewActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("pickPreviewEvent", PickPreviewEvent.class, ThreadMode.MAIN)}));

        // The bus routes by event class, not by method name. This handler runs for every posted
        // ShareHelper instance, whatever the method happens to be called.
        register(new SimpleSubscriberInfo(CreateSpaceNameActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("wxBindSuccessEvent", com.renrorel.german.proxy.ShareHelper.class, ThreadMode.MAIN)}));

        // SessionEvent is handled here and in MeFragment, NewCoteriePreviewActivity and
        // NewHomeActivity, all at the default priority 0. Among equal priorities, EventBus appends
        // each new subscription after the existing ones, so delivery order follows registration
        // order.
        register(new SimpleSubscriberInfo(SplashActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("sessionEvent", com.renrorel.german.ui.login.SessionEvent.class, ThreadMode.MAIN)}));

        // Five handlers: two audio events, RemarkPunchEvent, TopicEvent and TopicAction. Lookup is
        // per declared method, so this entry covers only methods declared in BaseTopicActivity
        // itself. A class extending it that declares its own handlers needs its own entry, or
        // EventBus falls back to reflection for that class.
        register(new SimpleSubscriberInfo(BaseTopicActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("audioState2Event", AudioStateEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("audioSpeedEvent", AudioSpeedEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("finishPunchScoreEvent", com.renrorel.german.model.event.RemarkPunchEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("finishPunchNoteEvent", com.renrorel.german.model.event.TopicEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("topicOperationEvent", TopicAction.class, ThreadMode.MAIN)}));

        // LoginSuccessEvent has nine subscriber entries in this index, none with a priority, so
        // each registered instance gets it on the main thread in registration order.
        register(new SimpleSubscriberInfo(SettingNoneFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("loginSuccess", com.renrorel.german.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN)}));

        // Lists the same three audio and label name/type pairs as the AbsEditorActivity entry,
        // plus partitionEvent. Because resolution uses getDeclaredMethod, all four must be
        // declared in NewEditorActivity itself for this entry to resolve.
        register(new SimpleSubscriberInfo(NewEditorActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("addLabelEvent", com.renrorel.german.ui.home.coterie.setting.AddLabelEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("partitionEvent", com.renrorel.german.ui.home.coterie.area.PartitionEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("audioRecordFinishEvent", com.renrorel.german.ui.media.audio.AudioHolder.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("mediaViewAttachEvent", com.renrorel.german.ui.media.audio.AudioHolder2.class, ThreadMode.MAIN)}));

        // Three text-style update events, each with its own class, so each post reaches exactly
        // one handler here. TextEvent is also taken by CreateChatFragment's descUpdate, so a
        // single post updates both screens when both are registered.
        register(new SimpleSubscriberInfo(GroupChatInfoFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("nameUpdate", ValueEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("nicknameUpdate", LabelTextEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("descUpdate", com.renrorel.german.ui.home.coterie.setting.TextEvent.class, ThreadMode.MAIN)}));

        // DefaultOpenSelectState is handled here, by NewHomeActivity's addBottomTab and by
        // CoterieInfoSettingActivity's openGoodsThings.
        register(new SimpleSubscriberInfo(HomeGoodsFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("addBottomTab", com.renrorel.german.ui.home.DefaultOpenSelectState.class, ThreadMode.MAIN)}));

        // The method name repeats HomeGoodsFragment's, but matching is by event class, here
        // OpenSelectState. NewHomeActivity takes the same class through addBottomTabCourse.
        register(new SimpleSubscriberInfo(CourseFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("addBottomTab", com.renrorel.german.ui.home.OpenSelectState.class, ThreadMode.MAIN)}));

        // Both handlers run on the main thread. MyInfoEvent is also delivered to MyInfoActivity
        // under the same method name.
        register(new SimpleSubscriberInfo(MeFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("sessionEvent", com.renrorel.german.ui.login.SessionEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("myInfoEvent", com.renrorel.german.ui.me.MyInfoEvent.class, ThreadMode.MAIN)}));

        // Same five event classes and method names as the ProfilePunchFragment entry.
        // BaseTopicActivity takes the same classes under other names, and only the names listed
        // here must exist on this class.
        register(new SimpleSubscriberInfo(UserPunchFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("audioStateEvent", AudioStateEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("audioSpeedEvent", AudioSpeedEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("noteRemarkEvent", com.renrorel.german.model.event.RemarkPunchEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("noteEditEvent", com.renrorel.german.model.event.TopicEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("topicActionEvent", TopicAction.class, ThreadMode.MAIN)}));

        // No thread mode is given, so the two-argument SubscriberMethodInfo uses POSTING with
        // priority 0. closeFloat then runs synchronously on whatever thread posts
        // FloatWindowCloseArgs, unlike PlayLiveActivity's MAIN handler for the same class.
        register(new SimpleSubscriberInfo(MiniLiveFloatView.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("closeFloat", com.renrorel.german.ui.home.coterie.live.data.FloatWindowCloseArgs.class)}));

        // Nine punch-setting events, each with a distinct class, so each setting value is routed
        // to one handler here. OriginatePunchActivity lists the same nine name/type pairs plus
        // allowShowInHomeEvent, partitionEvent and createPunchThemeEvent.
        register(new SimpleSubscriberInfo(PunchSettingActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("titleTextEvent", PunchTitleEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("punchDescEvent", PunchDescriptionEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("punchDeadlineEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchDeadlineEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("punchTimeParaEvent", PunchTimeRangeEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("fillTypeEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAllowTypeEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("allowMultiEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAllowTextEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("noteRuleEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchContentEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("autoTopicEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAutoEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("adminJoinPunchRankEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchRankEvent.class, ThreadMode.MAIN)}));

        // Six handlers, each with a distinct event class. AuthCode is also taken by LoginActivity
        // and BindWXActivity under the same wxLoginCodeEvent name, so every registered instance of
        // those screens sees each posted code.
        register(new SimpleSubscriberInfo(MyInfoActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("spaceMeUpdateEvent", com.renrorel.german.ui.home.coterie.setting.UserInfoHolder.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("wxLoginCodeEvent", com.renrorel.german.proxy.AuthCode.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("wxUnBindSuccessEvent", com.renrorel.german.proxy.ShareBridge.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("changePhoneSuccessEvent", com.renrorel.german.proxy.ShareScope.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("myInfoEvent", com.renrorel.german.ui.me.MyInfoEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("bindPhoneEvent", com.renrorel.german.ui.login.BindPhoneEvent.class, ThreadMode.MAIN)}));

        // The search keyword and empty-search events are shared with CoterieUserListActivity and
        // ExpiredUserListActivity. A search event posted while several of these are registered
        // reaches all of them, not only the screen that posted it.
        register(new SimpleSubscriberInfo(CreatePrivateChatFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("searchKeyWordEvent", SearchKeyWordEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("searchKeyEmpty", SearchKeyEmptyEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("choiceFromGroupChat", com.renrorel.german.ui.im.event.EventPlaceholder.class, ThreadMode.MAIN)}));

        // Receives LoginSuccessEvent on the main thread alongside whichever other login
        // subscribers are registered at that moment.
        register(new SimpleSubscriberInfo(InputPhoneNumActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("loginSuccessEvent", com.renrorel.german.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN)}));

        // CheckVoteCompleteEvent has this single subscriber in the index.
        register(new SimpleSubscriberInfo(AddVoteActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("checkVoteComplete", CheckVoteCompleteEvent.class, ThreadMode.MAIN)}));

        // spaceColorUpdate has no thread mode and so runs with POSTING on the posting thread,
        // while the other three use MAIN. If spaceColorUpdate touches views, ColorIdWrapper has to
        // be posted from the main thread.
        register(new SimpleSubscriberInfo(CoterieInfoDetailActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("spaceUpdateEvent", IdentifierLabel.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("spaceColorUpdate", ColorIdWrapper.class),
                new SubscriberMethodInfo("audioPlayStateEvent", AudioStateEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("audioSpeedEvent", AudioSpeedEvent.class, ThreadMode.MAIN)}));

        // Same four name/type pairs as UserFavoriteFragment and UserLikeFragment.
        // ProfileTopicFragment differs only by naming its AudioSpeedEvent handler audioStateEvent.
        register(new SimpleSubscriberInfo(UserTopicFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("audioStateEvent", AudioStateEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("audioSpeedEvent", AudioSpeedEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("topicActionEvent", TopicAction.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("onMessageEvent", com.renrorel.german.ui.service.UploadTask.class, ThreadMode.MAIN)}));

        // The first four pairs match the ExpiredUserListActivity entry. The added BadgeCount
        // handler is shared with CoterieSettingFragment.
        register(new SimpleSubscriberInfo(CoterieUserListActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("searchKeyWordEmptyEvent", SearchKeyEmptyEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("searchKeyWordEvent", SearchKeyWordEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("userRemoveEvent", UserInfoCarrier.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("setCoAdminEvent", UserInfoEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("joinSpaceEvent", com.renrorel.german.ui.notify.BadgeCount.class, ThreadMode.MAIN)}));

        // UploadTask arrives here as onMessageEvent, as it does in UserTopicFragment,
        // ProfileTopicFragment and UserLikeFragment. CoterieDetailActivity, AreaFeedActivity,
        // CoterieFragment and NormalLabelTopicActivity take the same class as uploadTopicEvent.
        register(new SimpleSubscriberInfo(UserFavoriteFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("audioStateEvent", AudioStateEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("audioSpeedEvent", AudioSpeedEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("topicActionEvent", TopicAction.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("onMessageEvent", com.renrorel.german.ui.service.UploadTask.class, ThreadMode.MAIN)}));

        // toastEvent uses the five-argument form: POSTING, priority 1000, not sticky. The bus
        // keeps each event class's subscriptions sorted highest priority first, so for
        // PunchMessageEvent this comes before AreaFeedActivity at 100, then CoterieFragment and
        // TopicsFragment at 0. POSTING runs it synchronously on the posting thread, and it is the
        // only mode in which EventBus lets a handler cancel delivery to lower-priority
        // subscribers.
        register(new SimpleSubscriberInfo(CoterieDetailActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("topicOperation2Event", TopicAction.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("loginSuccessEvent", com.renrorel.german.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("addSpaceEvent", com.renrorel.german.ui.home.CoterieHolder.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("replyAndCommentEvent", com.renrorel.german.ui.home.coterie.CommentReplyEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("uploadTopicEvent", com.renrorel.german.ui.service.UploadTask.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("toastEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchMessageEvent.class, ThreadMode.POSTING, 1000, false)}));

        // The only subscriber of its event class in this index, delivered on the main thread.
        register(new SimpleSubscriberInfo(ExploreChildFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("refreshGroupChatList", com.renrorel.german.ui.im.event.UnusedEvent.class, ThreadMode.MAIN)}));

        // Same method name and event class as SettingNoneFragment and CoterieNoneFragment. Each
        // registered instance is called separately.
        register(new SimpleSubscriberInfo(ImNoneFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("loginSuccess", com.renrorel.german.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN)}));

        // The IdentifierLabel handler spaceUpdateEvent is shared with CoterieInfoDetailActivity,
        // JoinWayActivity, JoinTypeActivity, CoterieSettingFragment and CoterieFragment.
        // LabelSetActivity takes the same class as notifyLabelOwenr.
        register(new SimpleSubscriberInfo(CoterieInfoSettingActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("openGoodsThings", com.renrorel.german.ui.home.DefaultOpenSelectState.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("spaceUpdateEvent", IdentifierLabel.class, ThreadMode.MAIN)}));

        // PickFinishEvent reaches this fragment, GridFragment and PickPhotoActivity, all in MAIN
        // mode.
        register(new SimpleSubscriberInfo(ListFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("pickFinishEvent", com.renrorel.german.ui.common.photopicker.event.PickFinishEvent.class, ThreadMode.MAIN)}));

        // LoginStatusParams is also handled by NewHomeActivity under the same nimLoginEvent name.
        register(new SimpleSubscriberInfo(ShareToXActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("nimLoginEvent", com.renrorel.german.im.presentation.dispatch.LoginStatusParams.class, ThreadMode.MAIN)}));

        // The ui.common PlaceholderHolder is handled here and by MyTopicsActivity, both as
        // bannedEvent. UserInfoEvent goes to setCoAdmin here and to setCoAdminEvent in the two
        // user-list activities.
        register(new SimpleSubscriberInfo(ProfileActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("bannedEvent", com.renrorel.german.ui.common.PlaceholderHolder.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("setCoAdmin", UserInfoEvent.class, ThreadMode.MAIN)}));

        // Both login-related events are delivered on the main thread, each to its own handler.
        register(new SimpleSubscriberInfo(NewCoteriePreviewActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("loginSuccessEvent", com.renrorel.german.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("sessionEvent", com.renrorel.german.ui.login.SessionEvent.class, ThreadMode.MAIN)}));

        // The method name strings are matched exactly as written against declared methods, so they
        // must change together with the methods. updateTopLabel here takes UpdateLabelEvent, while
        // AreaFeedActivity and CoterieFragment use the same name for LabelList.
        register(new SimpleSubscriberInfo(LabelSetActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("postAllowCostom", com.renrorel.german.ui.home.coterie.setting.AllowCustomLabelEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("postMustSelete", com.renrorel.german.ui.home.coterie.setting.AllowPinnedLabelEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("notifyLabelOwenr", IdentifierLabel.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("updateTopLabel", UpdateLabelEvent.class, ThreadMode.MAIN)}));

        // Takes both picker events. PickPreviewEvent is shared with PickPhotoPreviewActivity, and
        // PickFinishEvent with ListFragment and PickPhotoActivity.
        register(new SimpleSubscriberInfo(GridFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("pickPreviewEvent", PickPreviewEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("pickFinishEvent", com.renrorel.german.ui.common.photopicker.event.PickFinishEvent.class, ThreadMode.MAIN)}));

        // Eight handlers. Two different classes named CoterieHolder appear: spaceDeleteEvent takes
        // the one in ui.home.coterie.setting, and addSpaceEvent takes the one in ui.home, which
        // CoterieDetailActivity also takes. The bus matches them as separate event classes.
        register(new SimpleSubscriberInfo(NewHomeActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("addBottomTab", com.renrorel.german.ui.home.DefaultOpenSelectState.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("addBottomTabCourse", com.renrorel.german.ui.home.OpenSelectState.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("updateTabColor", UpdateTabColorEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("sessionEvent", com.renrorel.german.ui.login.SessionEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("nimLoginEvent", com.renrorel.german.im.presentation.dispatch.LoginStatusParams.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("loginSuccessEvent", com.renrorel.german.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("spaceDeleteEvent", com.renrorel.german.ui.home.coterie.setting.CoterieHolder.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("addSpaceEvent", com.renrorel.german.ui.home.CoterieHolder.class, ThreadMode.MAIN)}));

        // toastEvent at priority 100, in POSTING mode, sits between CoterieDetailActivity's 1000
        // and the default 0 of the other PunchMessageEvent handlers. The other seven handlers run
        // on the main thread. updateNotice receives every TopicAction post, as do handlers in many
        // other entries.
        register(new SimpleSubscriberInfo(AreaFeedActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("uploadTopicEvent", com.renrorel.german.ui.service.UploadTask.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("updateTopLabel", com.renrorel.german.ui.home.coterie.LabelList.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("finishPunchEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("punchSubjectUpdateEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("punchSucceedEvent", PunchTopicSelectEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("updateNotice", TopicAction.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("noticeDeleteEvent", com.renrorel.german.ui.home.coterie.IdentifiedTopic.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("toastEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchMessageEvent.class, ThreadMode.POSTING, 100, false)}));

        // Only the two audio handlers. audioState2Event matches the name BaseTopicActivity uses
        // for AudioStateEvent.
        register(new SimpleSubscriberInfo(CourseDetailFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("audioState2Event", AudioStateEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("audioSpeedEvent", AudioSpeedEvent.class, ThreadMode.MAIN)}));

        // The PlaceholderEvent here is the ui.im.event class, not the ui.home.coterie.setting
        // class of the same simple name that CoterieSettingFragment takes. CreateChatFragment
        // shares this one under the same method name.
        register(new SimpleSubscriberInfo(ImSettingFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("showChoiceMemberLimit", com.renrorel.german.ui.im.event.PlaceholderEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("textPost", ConditionItem.class, ThreadMode.MAIN)}));

        // Same two name/type pairs as the JoinRequestActivity entry. ApplyHolder also reaches
        // NotifyFragment.
        register(new SimpleSubscriberInfo(JoinSpaceApplyListFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("notifyApplyStateChangedEvent", com.renrorel.german.ui.notify.ApplyHolder.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("applyJoinRequestEvent", com.renrorel.german.ui.notify.ReplyMessageHolder.class, ThreadMode.MAIN)}));

        // Two methods named audioStateEvent take different event classes. getDeclaredMethod
        // resolves each by name plus parameter type, so the class must declare both overloads, one
        // taking AudioStateEvent and one taking AudioSpeedEvent.
        register(new SimpleSubscriberInfo(ProfileTopicFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("audioStateEvent", AudioStateEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("audioStateEvent", AudioSpeedEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("topicActionEvent", TopicAction.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("onMessageEvent", com.renrorel.german.ui.service.UploadTask.class, ThreadMode.MAIN)}));

        // The event class comes from the api.response package. No other entry takes it, so a
        // posted SettingPermissionGroup reaches only this activity, on the main thread.
        register(new SimpleSubscriberInfo(SettingPermissionActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("spacePermissionUpdateEvent", SettingPermissionGroup.class, ThreadMode.MAIN)}));

        // PunchSubjectUpdateEvent reaches this activity, AreaFeedActivity,
        // PunchHistoryThemeFragment and CoterieFragment under the same method name.
        register(new SimpleSubscriberInfo(DailySubjectActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("punchSubjectUpdateEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("punchSucceedEvent", PunchTopicSelectEvent.class, ThreadMode.MAIN)}));

        // Six handlers. increaseCount receives every TopicAction post, and transferSpaceEvent
        // takes the setting-package PlaceholderEvent, distinct from the ui.im.event class of that
        // name.
        register(new SimpleSubscriberInfo(CoterieSettingFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("spaceUpdateEvent", IdentifierLabel.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("spaceMeUpdateEvent", com.renrorel.german.ui.home.coterie.setting.UserInfoHolder.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("transferSpaceEvent", com.renrorel.german.ui.home.coterie.setting.PlaceholderEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("userRemoveEvent", UserInfoCarrier.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("joinSpaceEvent", com.renrorel.german.ui.notify.BadgeCount.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("increaseCount", TopicAction.class, ThreadMode.MAIN)}));

        // Shares FloatWindowCloseArgs with the two float views. This handler is MAIN, so it is
        // queued to the main thread when the post comes from elsewhere, while theirs run at once
        // on the posting thread.
        register(new SimpleSubscriberInfo(PlayLiveActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("finishWhenAudioConflict", com.renrorel.german.ui.home.coterie.live.data.FloatWindowCloseArgs.class, ThreadMode.MAIN)}));

        // Shares LoginSuccessEvent with the other login subscribers, and AuthCode with
        // MyInfoActivity and BindWXActivity.
        register(new SimpleSubscriberInfo(LoginActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("loginSuccessEvent", com.renrorel.german.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("wxLoginCodeEvent", com.renrorel.german.proxy.AuthCode.class, ThreadMode.MAIN)}));

        // bannedEvent takes the same ui.common PlaceholderHolder class as ProfileActivity's
        // handler.
        register(new SimpleSubscriberInfo(MyTopicsActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("bannedEvent", com.renrorel.german.ui.common.PlaceholderHolder.class, ThreadMode.MAIN)}));

        // One handler. Lookups are per exact class, so this entry does not describe classes that
        // extend AppBaseActivity. EventBus queries the index separately for each class as it walks
        // up from the registered one.
        register(new SimpleSubscriberInfo(AppBaseActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("audioStateEvent", AudioStateEvent.class, ThreadMode.MAIN)}));

        // PickImageEvent has only this subscriber. PickFinishEvent is shared with both picker
        // fragments.
        register(new SimpleSubscriberInfo(PickPhotoActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("pickImageEvent", com.renrorel.german.ui.common.photopicker.event.PickImageEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("pickFinishEvent", com.renrorel.german.ui.common.photopicker.event.PickFinishEvent.class, ThreadMode.MAIN)}));

        // CommentReplyEvent also goes to CoterieDetailActivity and CommentListFragment, each on
        // the main thread.
        register(new SimpleSubscriberInfo(CommentDetailActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("replyAndCommentEvent", com.renrorel.german.ui.home.coterie.CommentReplyEvent.class, ThreadMode.MAIN)}));

        // ApplyHolder is shared with JoinSpaceApplyListFragment and JoinRequestActivity.
        // NewNotifyHolder is subscribed only here.
        register(new SimpleSubscriberInfo(NotifyFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("notifyApplyStateChangedEvent", com.renrorel.german.ui.notify.ApplyHolder.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("notifyReadEvent", com.renrorel.german.ui.notify.NewNotifyHolder.class, ThreadMode.MAIN)}));

        // Uses the same topicOperation2Event name and TopicAction class as CoterieDetailActivity
        // and CommentListFragment.
        register(new SimpleSubscriberInfo(MyFavoriteActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("topicOperation2Event", TopicAction.class, ThreadMode.MAIN)}));

        // UpdateSwitchStatusEvent, TypeEvent and UpdateAmountEvent have no other subscriber in
        // this index. spaceUpdateEvent is the shared IdentifierLabel handler.
        register(new SimpleSubscriberInfo(JoinWayActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("updateSwitchStatusEvent", UpdateSwitchStatusEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("costDurationTypeEvent", com.renrorel.german.ui.home.coterie.setting.TypeEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("spaceUpdateEvent", IdentifierLabel.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("updateAmountEvent", com.renrorel.german.ui.home.coterie.setting.UpdateAmountEvent.class, ThreadMode.MAIN)}));

        // UserInfoHolder is also delivered to MyInfoActivity, CoterieSettingFragment and
        // TopicsFragment as spaceMeUpdateEvent.
        register(new SimpleSubscriberInfo(MyCardActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("spaceMeUpdateEvent", com.renrorel.german.ui.home.coterie.setting.UserInfoHolder.class, ThreadMode.MAIN)}));

        // The single AuthCode handler for this screen, delivered on the main thread like the
        // matching handlers in LoginActivity and MyInfoActivity.
        register(new SimpleSubscriberInfo(BindWXActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("wxLoginCodeEvent", com.renrorel.german.proxy.AuthCode.class, ThreadMode.MAIN)}));

        // Combines the topicOperation2Event pair with the CommentReplyEvent handler shared with
        // both comment activities.
        register(new SimpleSubscriberInfo(CommentListFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("topicOperation2Event", TopicAction.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("replyAndCommentEvent", com.renrorel.german.ui.home.coterie.CommentReplyEvent.class, ThreadMode.MAIN)}));

        // Nine handlers. restartPunchEvent takes PunchMessageEvent in MAIN mode at priority 0, so
        // when that event is posted off the main thread it runs later, from the main queue, while
        // the POSTING toastEvent handlers have already run synchronously during the post.
        register(new SimpleSubscriberInfo(TopicsFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("labelVideoResumeEvent", com.renrorel.german.ui.home.coterie.label.LabelMarker.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("topicOperationEvent", TopicAction.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("audioStateEvent", AudioStateEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("audioSpeedEvent", AudioSpeedEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("topicPublishEvent", com.renrorel.german.ui.home.coterie.feed.topic.TopicIdentifierHolder.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("spaceMeUpdateEvent", com.renrorel.german.ui.home.coterie.setting.UserInfoHolder.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("finishPunchScoreEvent", com.renrorel.german.model.event.RemarkPunchEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("finishPunchNoteEvent", com.renrorel.german.model.event.TopicEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("restartPunchEvent", PunchMessageEvent.class, ThreadMode.MAIN)}));

        // IdentifierEvent under changeToPayCoterieEvent is shared with CoterieFragment.
        register(new SimpleSubscriberInfo(JoinTypeActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("changeToPayCoterieEvent", com.renrorel.german.ui.home.coterie.setting.IdentifierEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("spaceUpdateEvent", IdentifierLabel.class, ThreadMode.MAIN)}));

        // Same POSTING-mode closeFloat pair as MiniLiveFloatView. It runs on the thread that posts
        // FloatWindowCloseArgs.
        register(new SimpleSubscriberInfo(FloatAudioView.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("closeFloat", com.renrorel.german.ui.home.coterie.live.data.FloatWindowCloseArgs.class)}));

        // PunchTopicEvent is also taken by AreaFeedActivity and CoterieFragment, all as
        // finishPunchEvent.
        register(new SimpleSubscriberInfo(PunchHistoryThemeFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("punchSubjectUpdateEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("finishPunchEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicEvent.class, ThreadMode.MAIN)}));

        // Fourteen handlers, the largest entry here. toastEvent uses the two-argument form, so
        // POSTING at priority 0: it is called after CoterieDetailActivity (1000) and
        // AreaFeedActivity (100) when they are registered, and one of those POSTING handlers may
        // cancel delivery before it runs. refreshCoterie takes RefreshCoterieEvent here, while
        // CoteriePreviewFragment's refreshCoterie takes a different class.
        register(new SimpleSubscriberInfo(CoterieFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("toastEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchMessageEvent.class),
                new SubscriberMethodInfo("paySucceed", com.renrorel.german.wxapi.PayResultEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("uploadTopicEvent", com.renrorel.german.ui.service.UploadTask.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("changeToPayCoterieEvent", com.renrorel.german.ui.home.coterie.setting.IdentifierEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("spaceUpdateEvent", IdentifierLabel.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("punchSucceedEvent", PunchTopicSelectEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("noticeDeleteEvent", com.renrorel.german.ui.home.coterie.IdentifiedTopic.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("noticeUpdateEvent", com.renrorel.german.ui.home.coterie.TopicRecord.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("finishPunchEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("punchSubjectUpdateEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("updateNotice", TopicAction.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("updateTopLabel", com.renrorel.german.ui.home.coterie.LabelList.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("refreshCoterie", com.renrorel.german.widget.loading.RefreshCoterieEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("topicsArriveTop", com.renrorel.german.widget.loading.ScrollLoadingEvent.class, ThreadMode.MAIN)}));

        // All three use the two-argument form, so they run with POSTING on the posting thread.
        // AddCommendSuccessEvent and LessonCommentRequest are shared with
        // LessonCommentDetailFragment under the same names.
        register(new SimpleSubscriberInfo(CourseLessonFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("selectLesson", com.renrorel.german.ui.course.model.LessonHolder.class),
                new SubscriberMethodInfo("addComment", AddCommendSuccessEvent.class),
                new SubscriberMethodInfo("addReply", com.renrorel.german.ui.course.model.LessonCommentRequest.class)}));

        // Same two POSTING-mode name/type pairs as CourseLessonFragment, without selectLesson.
        register(new SimpleSubscriberInfo(LessonCommentDetailFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("addComment", AddCommendSuccessEvent.class),
                new SubscriberMethodInfo("addReply", com.renrorel.german.ui.course.model.LessonCommentRequest.class)}));

        // The three pairs also listed under NewEditorActivity. This entry resolves only against
        // methods declared in AbsEditorActivity.
        register(new SimpleSubscriberInfo(AbsEditorActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("audioRecordFinishEvent", com.renrorel.german.ui.media.audio.AudioHolder.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("mediaViewAttachEvent", com.renrorel.german.ui.media.audio.AudioHolder2.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("addLabelEvent", com.renrorel.german.ui.home.coterie.setting.AddLabelEvent.class, ThreadMode.MAIN)}));

        // refreshCoterie takes NewCoteriePreviewActivity.Companion.ToHomeEvent. ScrollLoadingEvent
        // under topicsArriveTop is shared with CoterieFragment.
        register(new SimpleSubscriberInfo(CoteriePreviewFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("refreshCoterie", NewCoteriePreviewActivity.Companion.ToHomeEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("topicsArriveTop", com.renrorel.german.widget.loading.ScrollLoadingEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("audioStateEvent", AudioStateEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("spaceRenterEvent", com.renrorel.german.ui.home.coterie.feed.IdentifierHolder.class, ThreadMode.MAIN)}));

        // Twelve handlers. partitionEvent shares PartitionEvent with NewEditorActivity, and
        // createPunchThemeEvent is the only subscriber of CreatePunchThemeEvent.
        register(new SimpleSubscriberInfo(OriginatePunchActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("partitionEvent", com.renrorel.german.ui.home.coterie.area.PartitionEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("titleTextEvent", PunchTitleEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("punchDescEvent", PunchDescriptionEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("punchDeadlineEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchDeadlineEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("punchTimeParaEvent", PunchTimeRangeEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("fillTypeEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAllowTypeEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("allowMultiEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAllowTextEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("allowShowInHomeEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAllowFlagEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("noteRuleEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchContentEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("autoTopicEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAutoEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("adminJoinPunchRankEvent", com.renrorel.german.ui.home.coterie.punch.originate.event.PunchRankEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("createPunchThemeEvent", CreatePunchThemeEvent.class, ThreadMode.MAIN)}));

        // Receives login and upload events on the main thread, sharing both classes with
        // CoterieDetailActivity.
        register(new SimpleSubscriberInfo(NormalLabelTopicActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("loginSuccessEvent", com.renrorel.german.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("uploadTopicEvent", com.renrorel.german.ui.service.UploadTask.class, ThreadMode.MAIN)}));

        // Same four name/type pairs as the first four in CoterieUserListActivity, without the
        // BadgeCount handler.
        register(new SimpleSubscriberInfo(ExpiredUserListActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("searchKeyWordEmptyEvent", SearchKeyEmptyEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("searchKeyWordEvent", SearchKeyWordEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("userRemoveEvent", UserInfoCarrier.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("setCoAdminEvent", UserInfoEvent.class, ThreadMode.MAIN)}));

        // Same four name/type pairs as UserTopicFragment and UserFavoriteFragment.
        register(new SimpleSubscriberInfo(UserLikeFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("audioStateEvent", AudioStateEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("audioSpeedEvent", AudioSpeedEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("topicActionEvent", TopicAction.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("onMessageEvent", com.renrorel.german.ui.service.UploadTask.class, ThreadMode.MAIN)}));

        // TextHolder has this single subscriber in the index, delivered on the main thread.
        register(new SimpleSubscriberInfo(ImFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("enterChat", com.renrorel.german.ui.im.event.TextHolder.class, ThreadMode.MAIN)}));

        // Mirrors the JoinSpaceApplyListFragment entry, so an ApplyHolder or ReplyMessageHolder
        // post updates both when both are registered.
        register(new SimpleSubscriberInfo(JoinRequestActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("notifyApplyStateChangedEvent", com.renrorel.german.ui.notify.ApplyHolder.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("applyJoinRequestEvent", com.renrorel.german.ui.notify.ReplyMessageHolder.class, ThreadMode.MAIN)}));

        // Same five name/type pairs as UserPunchFragment.
        register(new SimpleSubscriberInfo(ProfilePunchFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("audioStateEvent", AudioStateEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("audioSpeedEvent", AudioSpeedEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("noteRemarkEvent", com.renrorel.german.model.event.RemarkPunchEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("noteEditEvent", com.renrorel.german.model.event.TopicEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("topicActionEvent", TopicAction.class, ThreadMode.MAIN)}));

        // The third loginSuccess handler for LoginSuccessEvent, next to SettingNoneFragment and
        // ImNoneFragment.
        register(new SimpleSubscriberInfo(CoterieNoneFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("loginSuccess", com.renrorel.german.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN)}));

        // Shares TextEvent with GroupChatInfoFragment and the ui.im.event PlaceholderEvent with
        // ImSettingFragment, under the same method names.
        register(new SimpleSubscriberInfo(CreateChatFragment.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("descUpdate", com.renrorel.german.ui.home.coterie.setting.TextEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("showChoiceMemberLimit", com.renrorel.german.ui.im.event.PlaceholderEvent.class, ThreadMode.MAIN)}));

        // Seven handlers, each with a distinct event class: five from the im.presentation.dispatch
        // package and two from ui.im packages, all in MAIN mode.
        register(new SimpleSubscriberInfo(ImChatActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("nimAtEvent", com.renrorel.german.im.presentation.dispatch.TextTypeParams.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("nimResendMessageEvent", com.renrorel.german.im.presentation.dispatch.ResendMessageParams.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("nimReCallMessageEvent", com.renrorel.german.im.presentation.dispatch.MsgIdDataParams.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("nimReCallEditEvent", com.renrorel.german.im.presentation.dispatch.TextParams.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("nimDeleteMessageEvent", com.renrorel.german.im.presentation.dispatch.MsgIdMessageParams.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("imPopShowEvent", com.renrorel.german.ui.im.ShowState.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("finishChat", com.renrorel.german.ui.im.event.EmptyEvent.class, ThreadMode.MAIN)}));

        // The subscriber here is the application class. It receives MessageListParams only after
        // an instance is registered on the bus, since the index describes handlers and does not
        // register anything.
        register(new SimpleSubscriberInfo(BaseApp.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("newMessageEvent", com.renrorel.german.im.presentation.dispatch.MessageListParams.class, ThreadMode.MAIN)}));

        // GoodsSelectedEvent, nested in HotGoodsFragment's companion, has only this subscriber.
        register(new SimpleSubscriberInfo(AddGoodsActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("addGoods", HotGoodsFragment.Companion.GoodsSelectedEvent.class, ThreadMode.MAIN)}));
    }

    /**
     * Keys by getSubscriberClass, so a second info for the same class would replace the first
     * instead of merging their method lists. The block above registers each class once.
     */
    private static void register(SubscriberInfo subscriberInfo) {
        // HashMap is not synchronized. It is written only here, from the static initializer, which
        // the JVM runs once under its class-initialization lock before other threads can use the
        // class.
        subscriberInfoMap.put(subscriberInfo.getSubscriberClass(), subscriberInfo);
    }

    /**
     * EventBus calls this for each class it inspects while registering a subscriber. It caches the
     * methods it finds per class, so repeated registrations of the same class do not come back
     * here.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> type) {
        // Exact-class lookup: a class with no entry of its own gets null even if its parent has
        // one.
        SubscriberInfo info = subscriberInfoMap.get(type);
        // Both branches return the map's result unchanged; the test only separates the found case
        // from the absent one.
        if (info != null) {
            return info;
        } else {
            // A null answer makes EventBus scan that one class reflectively for annotated
            // handlers, then move on to its superclass.
            return null;
        }
    }
}
