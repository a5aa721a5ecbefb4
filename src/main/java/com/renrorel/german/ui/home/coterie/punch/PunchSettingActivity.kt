/*
 * Shows the settings of one existing punch activity of a coterie as a list, and lets the user open
 * editors or end and restart the activity. On create, loadPunchSetting fetches the punch model and
 * copies it into the string fields through rebuildPunchCreate. It then checks permissions and
 * calls buildSettingItems to fill the MoreAdapter. Editor screens report changes back over
 * EventBus; each subscriber updates its field and replaces the row found by its title text, so row
 * titles must match what buildSettingItems writes. Ending or restarting goes through the toolbar
 * menu dialog, and every call to finish posts a PunchTopicEvent carrying finishTopic.
 */
package com.renrorel.german.ui.home.coterie.punch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.NoPermissionMsg
import com.renrorel.german.AppContext
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.NoPermission
import com.renrorel.german.api.response.PermissionResponse
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.TimeFormatUtils.convertDashToChinese
import com.renrorel.german.extension.findIndexWithTitle as findItemPosition
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.DescNoLimit
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.PunchHeightItemTitle
import com.renrorel.german.model.PunchRequestModel
import com.renrorel.german.model.SettingItemNormal
import com.renrorel.german.model.SettingItemRight
import com.renrorel.german.model.SettingItemSwitch
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.model.SettingPunchItemSwitch
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TitleColor
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.defaultTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.CoterieRepository
import com.renrorel.german.network.req.SpaceActivityRequest
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.PunchNameActivity
import com.renrorel.german.ui.home.coterie.punch.originate.PunchDescriptionActivity
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAllowTextEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAllowTypeEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAutoEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchContentEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchDeadlineEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchDescriptionEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchMessageEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchRankEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTimeRangeEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicOnlyEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTitleEvent
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.putString
import com.renrorel.german.widget.card.DividerCard
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.card.PunchHeightTitleHolder
import com.renrorel.german.widget.card.PunchNoticeHolder
import com.renrorel.german.widget.card.CoterieRightItemHolder
import com.renrorel.german.widget.card.CoterieSettingSwitchHolder
import com.renrorel.german.widget.card.SettingItemTitleViewHolder
import com.renrorel.german.widget.card.SettingItemHolder
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.loadLine
import com.werb.library.link.RegisterItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

/**
 * Needs the extras written by start; without a SpaceActivity extra no request is made and the list
 * stays empty.
 */
class PunchSettingActivity : AppBaseActivity() {

    companion object {
        /*
         * Preference keys of the punch setting screens.
         */
        val SP_AUTO_TOPIC = "punch_auto_topic"
        val punchStartTimeKey = "punch_start_time"
        val spaceIdKey = "punch_space_id"
        val punchId = "punch_id"
        fun punchSettingKey() = "punch_setting"
        fun settingKey() = "punch_note_setting"
        fun getSpaceTokenKey() = "punch_space_token"

        /**
         * Extra names that start writes and the lazy fields below read back from the intent.
         */
        var activityIdKey = "activityId"
        var spaceActivityKey = "spaceActivity"
        var topicKey = "topic"

        /**
         * Puts the identifier, the SpaceActivity and the optional topic into the intent as extras,
         * then plays the slide-in animation that finish reverses.
         */
        fun start(activity: Activity, identifier: String, spaceActivity: SpaceActivity,  topic: Topic? = null) {
            activity.startActivity(Intent(activity, PunchSettingActivity::class.java).apply {
                putExtra(KeyConstants.keys.identifierKey(), identifier)
                putExtra(spaceActivityKey, spaceActivity as Serializable)
                // The topic extra is written only when a topic is given, so restartPunchTopic
                // reads null otherwise.
                topic?.let { putExtra(topicKey, topic as Serializable) }
            })
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }
    /**
     * String copy of the punch model. rebuildPunchCreate overwrites these fields from the server
     * and the event subscribers overwrite them from the editors. Flags hold "0" or "1", and
     * buildSettingItems turns each flag into a row text.
     */
    private var description = ""
    private var expiryEnd = ""
    private var dayStart = ""
    private var dayEnd = ""
    private var ownerJoin = "1"
    private var allowMulti = "0"
    /**
     * "-1" shows the no_limit text; other values must contain "Week" or "Month" to produce a
     * replenish row.
     */
    private var fillType = "-1"
    private var dakaTimeType = "0"
    /**
     * "0", "1" and "2" map to the no, all and some send-to-topic texts; any other value adds no
     * row.
     */
    private var autoTopic = "2"
    private var allowFill = "0"
    private var expiryType = "0"
    private var requiredNote = "0"
    private var noteRuleWord = "0"
    private var noteRuleImage = "0"
    private var noteRuleAudio = "0"
    private var noteRuleVideo = "0"
    private var title = ""
    private var noticeTime = ""
    /**
     * Set in onCreate before the fetch starts; it is the title of the ranking row, and
     * adminJoinPunchRankEvent uses it to find that row.
     */
    private lateinit var rankText: String
    /**
     * Only the value "1" turns the notice switch on.
     */
    private var notice : String ?=null
    /**
     * Requirement text built once in rebuildPunchCreate and shown in the note row while
     * requiredNote is "1".
     */
    private val noteRuleText = StringBuilder()
    private val spaceActivity by lazy {
        intent.getSerializableExtra(spaceActivityKey) as? SpaceActivity //圈子打卡
    }
    private val restartPunchTopic by lazy {
        intent.getSerializableExtra(topicKey) as? Topic
    }

    /**
     * Falls back to an empty string when the extra is missing; this value keys the coterie cache
     * and every request.
     */
    private val identifier by lazy { intent.getStringExtra(KeyConstants.keys.identifierKey()) ?: "" }

    private val recyclerAdapter = MoreAdapter()
    /**
     * Kept so that PunchMenuClickListener can dismiss the dialog after a choice.
     */
    private var menuDialog: ListDialog? = null
    private val punchViewModel by lazy { ViewModelProvider(this).get(PunchViewModel::class.java) }
    /**
     * False once the server reports the activity as ended or after a confirmed finish; it decides
     * which menu action is offered and which rule rows are built.
     */
    private var punchActive = true
    private var defaultRule = 1 //0:自定义打卡积分规则，1：默认打卡积分规则

    private var showInHome = false
    /**
     * Stays null unless the finish confirmation fetched a topic; finish always posts it.
     */
    private var finishTopic: Topic? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_setting)
        // Runs first so the toolbar starts with no menu until the permission answer arrives.
        initToolbar()
        // A non-null partitionId selects admin_rank, otherwise admin_rank2; the choice is fixed
        // for the life of the screen.
        rankText = spaceActivity?.partitionId?.let { string(R.string.admin_rank) } ?: string(R.string.admin_rank2)
        // Starts the fetch; rows appear only when the permission check succeeds, so the list is
        // empty until then.
        spaceActivity?.let { loadPunchSetting(it) }
        recyclerAdapter.apply {
            userSoleRegister()
            // Each holder gets the identifier through its extra map so that it can reach the same
            // coterie.
            register(
                    RegisterItem(
                            R.layout.layout_punch_height_title,
                            PunchHeightTitleHolder::class.java,
                            null,
                            mapOf("identifier" to identifier)
                    )
            )
            register(
                    RegisterItem(
                            R.layout.layout_coterie_setting_title,
                            SettingItemTitleViewHolder::class.java,
                            null,
                            mapOf("identifier" to identifier)
                    )
            )
            // Rows of type SettingItemNormal open an editor on click, but only after the coterie's
            // space is found not to be blocked.
            register(
                    RegisterItem(
                            R.layout.layout_punch_height_normal,
                            SettingItemHolder::class.java,
                            object : MoreClickListener() {
                                override fun onItemClick(v: View, position: Int) {
                                    // If the coterie is missing from the cache, the blocked check
                                    // is skipped and the editor opens.
                                    SingleCoterieCache.instance.getCoterie(identifier)?.let { coterie ->
                                        if (coterie.space?.blocked == true) {
                                            ToastUtils.showToast(this@PunchSettingActivity, string(R.string.try_after_unblocked))
                                            return
                                        }
                                    }
                                    // The row right after the active_title header is the title
                                    // row. For example, if that header sits at index 3, a click at
                                    // 4 opens the name editor, and a click on any other normal row
                                    // opens the description editor.
                                    if (position == recyclerAdapter.findItemPosition(string(R.string.active_title)) + 1) {
                                        PunchNameActivity.launcher.start(this@PunchSettingActivity, identifier, title)
                                    } else {
                                        PunchDescriptionActivity.start(this@PunchSettingActivity, identifier, description)
                                    }
                                }
                            }
                    )
            )
            register(DividerCard::class.java)
            // The right-aligned rows also get the activity id and the fragment manager, so the
            // holder can open dialogs itself.
            register(RegisterItem(R.layout.layout_coterie_setting_right_title_no_elipsize2,
                    CoterieRightItemHolder::class.java,
                    null,
                    mapOf("activityId" to (spaceActivity?.id ?: ""),
                            "fm" to supportFragmentManager,
                            "identifier" to identifier)))
            register(
                    RegisterItem(
                            R.layout.layout_punch_notice_switch,
                            PunchNoticeHolder::class.java,
                            null,
                            mapOf("identifier" to identifier)

                    )
            )

            register(RegisterItem(
                    R.layout.layout_coterie_setting_switch,
                    CoterieSettingSwitchHolder::class.java,
                    null,
                    mapOf("identifier" to identifier)
            ))
            attachTo(findViewById<RecyclerView>(R.id.recyclerView)) //绑定view
        }
    }

    /**
     * Chains the punch fetch and the permission check. The fetched model fills the fields before
     * the permission result arrives, and the permission result then decides the toolbar menu and
     * whether rows can be edited.
     */
    private fun loadPunchSetting(c: SpaceActivity) {
        // With a null id or a coterie missing from the cache, nothing is requested and the screen
        // stays empty.
        c.id?.let { getId ->
            listOf(activityIdKey, punchId, spaceIdKey, punchStartTimeKey, SP_AUTO_TOPIC, punchSettingKey(), settingKey(), getSpaceTokenKey()).forEach { putString(this, it, getId) }
            SingleCoterieCache.instance.getCoterie(identifier)?.let { coterie ->
                SpaceActivityRequest.fetchPunch(identifier, c.id)
                        .compose(defaultTransformer())
                        .compose(handleResponse(identifier, true))
                        .doOnNext {
                            // Runs before the permission call, so buildSettingItems already sees
                            // the fetched values, including punchActive.
                            rebuildPunchCreate(it)
                        }
                        .observeOn(Schedulers.io())
                        .flatMap { punchRequestModel ->
                            CoterieRepository.checkPermission(identifier,if (coterie.isOpenArea()) c.partitionId else null, Permissions.ofNames("punch_setting")).compose(handleResponse(identifier))
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ permissionResponse: PermissionResponse ->
                            setupToolbarMenu(permissionResponse.permissions.contains(Permissions.punch_card_finished.name))
                            // Rows can be edited only when the user holds create_daka and the
                            // activity is not ended; the same flag is passed to every row.
                            buildSettingItems(permissionResponse.permissions.contains(Permissions.create_daka.name) && punchActive)
                        },{
                            // Errors other than a ServerThrowable with code no_permission are
                            // dropped, and the screen stays empty.
                            if (it is ServerThrowable) {
                                if (it.error.error.code == "no_permission") {
                                    it.error.error.message_detail?.let {
                                        // With a detail, the no-permission handler is posted 200
                                        // ms later on the main handler. Because postDelayed
                                        // returns a non-null Boolean, the elvis branch runs only
                                        // when the detail is null, and then a PunchMessageEvent
                                        // with the plain message is posted instead.
                                        AppContext.mainHandler().postDelayed(NoPermissionRunnable(it), 200)
                                    } ?: EventBus.getDefault().post(PunchMessageEvent(it.error.error.message))
                                    // Leaves the screen in both cases; finish also posts
                                    // PunchTopicEvent with a null topic.
                                    finish()
                                }
                            }
                        })
                        .bindToActivityLifecycle(this)
            }
        }
    }
    /**
     * Copies the model into the fields. Optional model values that are null leave the field at its
     * current value, which on first load is the default above.
     */
    private fun rebuildPunchCreate(punchRequestModel: PunchRequestModel) {
        "getPunchSetting success !".logErrorDefaultTag()
        punchRequestModel.toString().logErrorDefaultTag()
        title = punchRequestModel.title
        punchRequestModel.description?.let { description = it }
        expiryType = punchRequestModel.expiryType
        // The deadline is stored already converted for display, and the duration row shows it as
        // is.
        punchRequestModel.expiryEnd?.let { expiryEnd = it.convertDashToChinese() }
        dakaTimeType = punchRequestModel.dakaTimeType
        punchRequestModel.dayStart?.let { dayStart = it }
        punchRequestModel.dayEnd?.let { dayEnd = it }
        allowFill = punchRequestModel.allowFill
        punchRequestModel.fillType?.let { fillType = it }
        allowMulti = punchRequestModel.allowMulti
        requiredNote = punchRequestModel.requiredNote
        noteRuleWord = punchRequestModel.noteRuleWord
        noteRuleImage = punchRequestModel.noteRuleImage
        noteRuleAudio = punchRequestModel.noteRuleAudio
        noteRuleVideo = punchRequestModel.noteRuleVideo
        autoTopic = punchRequestModel.autoTopic
        ownerJoin = punchRequestModel.ownerJoin
        // Builds the text of every requirement that is not "0". For example, word "50", image "1",
        // audio "0" and video "0" give must_text_format filled with 50, followed by must_pic.
        if (noteRuleWord != "0") noteRuleText.append(String.format(string(R.string.must_text_format), noteRuleWord))
        if (noteRuleImage != "0") noteRuleText.append(string(R.string.must_pic))
        if (noteRuleAudio != "0") noteRuleText.append(string(R.string.must_audio))
        if (noteRuleVideo != "0") noteRuleText.append(string(R.string.must_video))
        // With no active requirement, the note row falls back to select_choice even if the server
        // sent "1".
        if (noteRuleText.isEmpty()) requiredNote = "0"
        notice = punchRequestModel.notice
        punchRequestModel.noticeTime?.let { noticeTime = it }
        punchActive = punchRequestModel.status != 0//0代表打卡完结
        defaultRule = punchRequestModel.defaultRule
        showInHome = punchRequestModel.showInHome
    }
    /**
     * Rebuilds the whole list from the fields. status decides whether the title and description
     * show as editable SettingItemNormal rows or as plain DescNoLimit rows, and it is passed to
     * every right and switch row.
     */
    private fun buildSettingItems(status: Boolean) {
        recyclerAdapter.apply {
            // Clears the old rows first so that a rebuild after finish or restart does not
            // duplicate them.
            removeAllData()
            loadData(PunchHeightItemTitle(string(R.string.active_info), color(R.color.colorSettingText), 13f, 60))
            loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
            loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))
            // The event handlers later locate rows by these header and row titles.
            loadData(SettingItemTitle(string(R.string.active_title), color(R.color.colorTitleTextLevel1), 17f))
            if (status) {
                loadData(SettingItemNormal(title, status = status))
            } else {
                loadData(DescNoLimit(title))
            }
            loadData(SettingItemTitle(string(R.string.active_introduce), color(R.color.colorTitleTextLevel1), 17f))
            if (status) {
                loadData(SettingItemNormal(description, status = status))
            } else {
                loadData(DescNoLimit(description))
            }
            loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))
            loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
            //设置项标题
            if (punchActive) {
                // While the activity runs, the notice switch and its hint come before the rule
                // header.
                loadData(
                        PunchHeightItemTitle(
                                text = string(R.string.notice_rule),
                                textColor = color(R.color.colorSettingText),
                                textSize = 13f
                        )
                )
                loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
                val addNoticeText = string(R.string.punch_notice)
                val openNotice = (notice =="1")
                loadData(SettingPunchItemSwitch(addNoticeText,openNotice,noticeTime))
                loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
                loadData(
                        SettingItemTitle(
                            getString(R.string.punch_notice_text),
                            color(R.color.colorAssistText),
                            14f
                        )
                )
                loadData(
                        PunchHeightItemTitle(
                                text = string(R.string.punch_rule),
                                textColor = color(R.color.colorSettingText),
                                textSize = 13f,
                                height = 60
                        )
                )
            } else {
                // Any role other than member, including a missing coterie, sees the ended-rule
                // header; members see the normal rule header.
                if (SingleCoterieCache.instance.getCoterie(identifier)?.me?.role != UserRole.member) {
                    loadData(
                            PunchHeightItemTitle(
                                    text = string(R.string.punch_rule_finish),
                                    textColor = color(R.color.colorSettingText),
                                    textSize = 13f,
                                    height = 60
                            )
                    )
                } else {
                    loadData(PunchHeightItemTitle(text = string(R.string.punch_rule), textColor = color(R.color.colorSettingText), textSize = 13f, height = 60))
                }
            }
            loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
            loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))
            // "0" means no end date and shows long_active; any other type shows the stored
            // deadline.
            if (expiryType == "0") {
                loadData(SettingItemRight(string(R.string.activity_duration), string(R.string.long_active), status))
            } else {
                loadData(SettingItemRight(string(R.string.activity_duration), expiryEnd, status))
            }
            // "0" shows the daily range as start-end, for example "08:00-20:00"; any other value
            // shows all_day_any_time.
            if (dakaTimeType == "0") loadData(SettingItemRight(string(R.string.punch_time), "$dayStart-$dayEnd", status))
            else loadData(SettingItemRight(string(R.string.punch_time), string(R.string.all_day_any_time), status))
            if (allowFill == "1") {
                when {
                    // substring(5) keeps what follows the first five characters of a week value,
                    // and substring(6) does the same after six for a month value. For example, a
                    // six-character week value ending in 3 yields "3". A fillType that matches
                    // none of the three cases adds no replenish row.
                    fillType.contains("Week") -> loadData(SettingItemRight(string(R.string.allow_replenish_punch), String.format(string(R.string.times_week), fillType.substring(5)), status))
                    fillType.contains("Month") -> loadData(SettingItemRight(string(R.string.allow_replenish_punch), String.format(string(R.string.times_month), fillType.substring(6)), status))
                    fillType == "-1" -> loadData(SettingItemRight(string(R.string.allow_replenish_punch), string(R.string.no_limit), status))
                }
            } else loadData(SettingItemRight(string(R.string.allow_replenish_punch), string(R.string.not_allow), status))
            loadData(SettingItemSwitch(string(R.string.allow_punch_times), allowMulti == "1", status))
            loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))
            loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
            loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))
            // Uses the text built in rebuildPunchCreate; noteRuleEvent builds its own text
            // instead.
            if (requiredNote == "1") loadData(SettingItemRight(string(R.string.punch_note_must), noteRuleText.toString(), status))
            else loadData(SettingItemRight(string(R.string.punch_note_must), string(R.string.select_choice), status))
            when (autoTopic) {
                "0" -> loadData(SettingItemRight(string(R.string.punch_note_send_to_topic), string(R.string.no_send_to_topic), status))
                "1" -> loadData(SettingItemRight(string(R.string.punch_note_send_to_topic), string(R.string.all_send_to_topic), status))
                "2" -> loadData(SettingItemRight(string(R.string.punch_note_send_to_topic), string(R.string.some_send_to_topic), status))
            }
            loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))
            loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
            loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))
            if (ownerJoin == "0") loadData(SettingItemRight(rankText, string(R.string.admin_rank_not), status))
            else loadData(SettingItemRight(rankText, string(R.string.admin_rank_join), status))
            loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))
            loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
            loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))
            // This row is always passed true for status, whatever the permission result.
            loadData(SettingItemRight(string(R.string.punch_score_rule),
                    string(if (defaultRule == 1) R.string.default_score_rule else R.string.custom_score_rule), true))

            // The show-at-home switch exists only for an open-area coterie.
            if (SingleCoterieCache.instance.getCoterie(identifier)?.isOpenArea() == true) {
                loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
                loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))
                loadData(SettingItemSwitch(string(R.string.allow_show_punch_at_home), showInHome, status))
            }
            loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))
            loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
            // The two info views are shown only for non-members; info1 gets the web host put into
            // its edit hint.
            if (SingleCoterieCache.instance.getCoterie(identifier)?.me?.role != UserRole.member) findViewById<AppCompatTextView>(R.id.info1).setVisible(true)
            if (SingleCoterieCache.instance.getCoterie(identifier)?.me?.role != UserRole.member) findViewById<AppCompatTextView>(R.id.info2).setVisible(true)
            if (SingleCoterieCache.instance.getCoterie(identifier)?.me?.role != UserRole.member) findViewById<AppCompatTextView>(R.id.info1).text = String.format(string(R.string.use_computer_to_edit), AppUrlConfig.getWebHost())
        }
    }

    /**
     * Sets the title and a back icon that calls finish.
     */
    private fun initToolbar() {
        findViewById<EmojiAppCompatTextView>(R.id.midTitle).text = string(R.string.punch_setting)
        findViewById<Toolbar>(R.id.toolbar).apply {
            navigationIcon = this@PunchSettingActivity.getSvgDrawable(R.drawable.svg_back_dark)
            setNavigationOnClickListener { finish() }
        }
        setupToolbarMenu(false)
    }

    /**
     * Inflates the more menu only when status is true. Nothing removes it again, so a second true
     * call would inflate it once more.
     */
    private fun setupToolbarMenu(status: Boolean) {
        if (status) {
            findViewById<Toolbar>(R.id.toolbar).apply {
                inflateMenu(R.menu.toolbar_more_dark)
                setOnMenuItemClickListener {
                    showMenuDialog()
                    true
                }
            }
        }
    }

    /**
     * Builds the menu with one action that depends on punchActive (finish while active, restart
     * once ended), then a line, then cancel. The dialog is stored in menuDialog before it is
     * shown.
     */
    private fun showMenuDialog() {
        ListDialog.newInstance().let {
            it.getAdapter().register(
                    RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, PunchMenuClickListener())
            )
            val menuAdapter = it.getAdapter()
            if (punchActive) menuAdapter.loadData(TitleColor(string(R.string.punch_setting_finish), color(R.color.colorAccent)))
            else menuAdapter.loadData(TitleColor(string(R.string.punch_setting_restart)))
            it.loadLine(menuAdapter)
            menuAdapter.loadData(TitleColor(string(R.string.cancel), color(R.color.color_758C94)))
            menuDialog = it
        }.let {
            menuDialog?.show(supportFragmentManager, "dialog")
        }
    }

    inner class PunchMenuClickListener : MoreClickListener() {
        override fun onItemClick(v: View, position: Int) {
            // The tapped row is identified by comparing its title with the resource strings, so
            // those texts must stay distinct.
            val string = (v.tag as TitleColor).title
            when {
                string == string(R.string.punch_setting_restart) -> {
                    menuDialog?.dismiss()
                    // Restarts through the view model; the callback marks the activity as running
                    // and rebuilds with status true. If a topic was passed to start, a
                    // PunchTopicOnlyEvent with it is posted.
                    punchViewModel.removePunchTopic(identifier, spaceActivity?.id.toString()) {
                        ToastUtils.showSuccessToast(this@PunchSettingActivity, string(R.string.punch_setting_restart_success))
                        "setPunchRestart success ~".logErrorDefaultTag()
                        punchActive = true
                        buildSettingItems(punchActive)
                        restartPunchTopic?.let {
                            EventBus.getDefault().post(PunchTopicOnlyEvent(it))
                        }
                    }
                }
                // Opens the confirmation first and then dismisses the menu; nothing is sent to the
                // server until the user confirms.
                string == string(R.string.punch_setting_finish) -> {
                    showFinishConfirmDialog()
                    menuDialog?.dismiss()
                }
                string == string(R.string.cancel) -> {
                    menuDialog?.dismiss()
                }
            }
        }
    }

    /**
     * Shows a yes/no dialog whose confirm action is FinishConfirmAction.
     */
    private fun showFinishConfirmDialog() {
        AskDialog.newInstance().let {
            it.title = string(R.string.punch_setting_finish)
            it.message = string(R.string.punch_setting_finish_ask)
            it.sureClick(onClick = FinishConfirmAction(it))
            it.show(supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }

    /**
     * Implements the function type that sureClick takes, and closes the dialog it was given before
     * starting the request.
     */
    inner class FinishConfirmAction(private val askDialog: AskDialog) : () -> Unit {
        override fun invoke() {
            askDialog.dialog?.dismiss()
            // The callback stores the fetched topic in finishTopic before calling finish, so the
            // PunchTopicEvent posted by finish carries it.
            punchViewModel.fetchTopic(identifier, spaceActivity?.id.toString()) { topic ->
                finishTopic = topic
                ToastUtils.showSuccessToast(this@PunchSettingActivity, string(R.string.punch_setting_finish_success))
                "setPunchFinish success ~".logErrorDefaultTag()
                punchActive = false
                buildSettingItems(punchActive)
                finish()
            }
        }
    }
    /**
     * Runs on every exit path: the back icon, no permission, and a confirmed finish. Each posts
     * PunchTopicEvent, whose topic is null unless a finish was confirmed, and plays the slide-out
     * animation.
     */
    override fun finish() {
        super.finish()
        EventBus.getDefault().post(PunchTopicEvent(identifier, finishTopic))
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    /**
     * Subscribers run on the main thread, so they can touch the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun titleTextEvent(event: PunchTitleEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} TitleTextEvent $event")
        "event.title = ${event.title}".logErrorDefaultTag()
        title = event.title
        // Same index rule as the click handler: the title row sits one after the active_title
        // header.
        val activeTitleIndex = recyclerAdapter.findItemPosition(string(R.string.active_title)) + 1
        // The row type here depends on role, not on punchActive or the permission result.
        if (SingleCoterieCache.instance.getCoterie(identifier)?.me?.role != UserRole.member) recyclerAdapter.replaceData(activeTitleIndex, SettingItemNormal(title))
        else recyclerAdapter.replaceData(activeTitleIndex, DescNoLimit(title))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchDescEvent(event: PunchDescriptionEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} PunchDescEvent $event")
        event.desc.logErrorDefaultTag()
        // Looks up the row by the old description text, so this must run before description is
        // overwritten.
        val activeDescIndex = recyclerAdapter.findItemPosition(description)
        description = event.desc
        recyclerAdapter.replaceData(activeDescIndex, SettingItemNormal(event.desc, textColor = color(R.color.colorTitleTextLevel1)))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchDeadlineEvent(event: PunchDeadlineEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} PunchDeadlineEvent $event")
        expiryEnd = event.deadline
        // An empty deadline means no end date: type "0" with the long_active text; any other
        // deadline gives type "1".
        expiryType = if (event.deadline == "") "0" else "1"
        val deadlineIndex = recyclerAdapter.findItemPosition(string(R.string.activity_duration))
        if (expiryType == "0") recyclerAdapter.replaceData(deadlineIndex, SettingItemRight(string(R.string.activity_duration), string(R.string.long_active)))
        else recyclerAdapter.replaceData(deadlineIndex, SettingItemRight(string(R.string.activity_duration), expiryEnd))
        "punchDeadline = ${event.deadline}".logErrorDefaultTag()
        "expiryType = $expiryType".logErrorDefaultTag()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchTimeParaEvent(event: PunchTimeRangeEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} PunchTimeParaEvent $event")
        "event.start : event.end = ${event.start} : ${event.end}".logErrorDefaultTag()
        dayStart = event.start
        dayEnd = event.end
        // If either end of the range is empty, the type becomes "1" and the row shows
        // all_day_any_time.
        dakaTimeType = if (event.start == "" || event.end == "") "1" else "0"
        val timeParaIndex = recyclerAdapter.findItemPosition(string(R.string.punch_time))
        if (dakaTimeType == "0") recyclerAdapter.replaceData(timeParaIndex, SettingItemRight(string(R.string.punch_time), "$dayStart-$dayEnd"))
        else recyclerAdapter.replaceData(timeParaIndex, SettingItemRight(string(R.string.punch_time), string(R.string.all_day_any_time)))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun fillTypeEvent(event: PunchAllowTypeEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} FillTypeEvent $event")
        "fillType = ${event.type} allowFill = ${event.allow}".logErrorDefaultTag()
        allowFill = event.allow
        fillType = event.type
        // Maps allow and type to a row text with the same rules as buildSettingItems; a fillType
        // that matches no case leaves the row unchanged.
        val allowReplenishIndex = recyclerAdapter.findItemPosition(string(R.string.allow_replenish_punch))
        if (allowFill == "1") {
            when {
                fillType.contains("Week") -> recyclerAdapter.replaceData(allowReplenishIndex, SettingItemRight(string(R.string.allow_replenish_punch),
                        String.format(string(R.string.times_week), fillType.substring(5))))
                fillType.contains("Month") -> recyclerAdapter.replaceData(allowReplenishIndex, SettingItemRight(string(R.string.allow_replenish_punch),
                        String.format(string(R.string.times_month), fillType.substring(6))))
                fillType == "-1" -> recyclerAdapter.replaceData(allowReplenishIndex, SettingItemRight(string(R.string.allow_replenish_punch), string(R.string.no_limit)))
            }
        } else recyclerAdapter.replaceData(allowReplenishIndex, SettingItemRight(string(R.string.allow_replenish_punch), string(R.string.not_allow)))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun allowMultiEvent(event: PunchAllowTextEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} AllowMultiEvent $event")
        "allowMulti = ${event.allow}".logErrorDefaultTag()
        // Only the field changes; the switch row itself is not replaced.
        allowMulti = event.allow
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noteRuleEvent(event: PunchContentEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} NoteRuleEvent $event")
        requiredNote = event.requiredNote
        noteRuleWord = event.word
        noteRuleImage = event.image
        noteRuleAudio = event.audio
        noteRuleVideo = event.video
        ("noteRuleWord = $noteRuleWord noteRuleImage = $noteRuleImage " +
                "noteRuleAudio = $noteRuleAudio noteRuleVideo = $noteRuleVideo").logErrorDefaultTag()
        // Uses a fresh builder, so the text reflects only this event and leaves noteRuleText as it
        // was.
        val ruleText = StringBuilder()
        if (event.word != "0") ruleText.append(String.format(string(R.string.must_text_format), event.word))
        if (event.image != "0") ruleText.append(string(R.string.must_pic))
        if (event.audio != "0") ruleText.append(string(R.string.must_audio))
        if (event.video != "0") ruleText.append(string(R.string.must_video))
        // Forces requiredNote to "0" when no requirement is active, as rebuildPunchCreate does.
        if (ruleText.isEmpty()) requiredNote = "0"
        val allowMultiIndex = recyclerAdapter.findItemPosition(string(R.string.punch_note_must))
        if (requiredNote == "1") recyclerAdapter.replaceData(allowMultiIndex, SettingItemRight(string(R.string.punch_note_must), ruleText.toString()))
        else recyclerAdapter.replaceData(allowMultiIndex, SettingItemRight(string(R.string.punch_note_must), string(R.string.select_choice)))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun autoTopicEvent(event: PunchAutoEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} AutoTopicEvent $event")
        "autoTopic = ${event.auto}".logErrorDefaultTag()
        // Only "0", "1" and "2" replace the row; other values change the field alone.
        autoTopic = event.auto
        val autoTopicIndex = recyclerAdapter.findItemPosition(string(R.string.punch_note_send_to_topic))
        when (autoTopic) {
            "0" -> recyclerAdapter.replaceData(autoTopicIndex, SettingItemRight(string(R.string.punch_note_send_to_topic), string(R.string.no_send_to_topic)))
            "1" -> recyclerAdapter.replaceData(autoTopicIndex, SettingItemRight(string(R.string.punch_note_send_to_topic), string(R.string.all_send_to_topic)))
            "2" -> recyclerAdapter.replaceData(autoTopicIndex, SettingItemRight(string(R.string.punch_note_send_to_topic), string(R.string.some_send_to_topic)))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun adminJoinPunchRankEvent(event: PunchRankEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} AdminJoinPunchRankEvent $event")
        "ownerJoin = ${event.rank}".logErrorDefaultTag()
        ownerJoin = event.rank
        // Finds the ranking row through rankText, which onCreate set from the partition id.
        val dayStartIndex = recyclerAdapter.findItemPosition(rankText)
        if (ownerJoin == "0") recyclerAdapter.replaceData(dayStartIndex, SettingItemRight(rankText, string(R.string.admin_rank_not)))
        else recyclerAdapter.replaceData(dayStartIndex, SettingItemRight(rankText, string(R.string.admin_rank_join)))
    }

    /**
     * A nested class rather than an inner one, so the delayed runnable holds no reference to the
     * activity.
     */
    private class NoPermissionRunnable(private val permission: NoPermission) : Runnable {
        override fun run() {
            AppContext.handleNoPermission(NoPermissionMsg(permission))
        }
    }
}
