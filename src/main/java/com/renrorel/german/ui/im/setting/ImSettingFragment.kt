/*
 * Drives four chat-settings screens from one fragment, picked by the "from" argument: the
 * join-rule list, adding a rule group, choosing one condition and its value limit, and chat
 * management. Each screen navigates to R.id.toImSetting again with another "from" and shares the
 * activity-scoped view model, so fields set on one screen (pageNum, selectedIndex, inviteEnabled,
 * addCondition, joinCondition, conditions) are read by the next. A typical path is join_condition,
 * then add_condition, then condition_setting, whose finish button writes into viewModel.conditions
 * before navigating back. EventBus events update repoConditions and cardLive or open the
 * member-limit picker, and the management screen saves through saveChat and leaves once chatIdLive
 * reports back.
 */
package com.renrorel.german.ui.im.setting

import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.addCallback
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.ui.im.setting.ConditionCheckObserver as ConditionObserver
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.findIndexWithTitle as findPosition
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.getName as joinConditionNames
import com.renrorel.german.extension.buildNavOptions as navOptions
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.SettingItemRight
import com.renrorel.german.model.SettingItemSwitch
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.im.event.Condition
import com.renrorel.german.ui.im.event.PlaceholderEvent
import com.renrorel.german.ui.im.event.SaveChat
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.utils.hideSoft as hideSoftInputFromFragment
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.KeyboardListenerLayout
import com.renrorel.german.widget.card.CoterieRightItemHolder
import com.renrorel.german.widget.card.CoterieSettingSwitchHolder
import com.renrorel.german.widget.card.CoterieSettingTitleData
import com.renrorel.german.widget.card.CoterieSettingTitleHolder
import com.renrorel.german.widget.card.Condition2
import com.renrorel.german.widget.card.ConditionHolder
import com.renrorel.german.widget.card.ConditionItem
import com.renrorel.german.widget.card.EditRule
import com.renrorel.german.widget.card.EditRuleViewHolder
import com.renrorel.german.widget.card.GapLine
import com.renrorel.german.widget.card.GapLineViewHolder
import com.renrorel.german.widget.card.Select
import com.renrorel.german.widget.card.SelectViewHolder
import com.renrorel.german.widget.card.TitleAndSubTitle
import com.renrorel.german.widget.card.TitleAndSubTitleViewHolder
import com.renrorel.german.widget.builder.OptionsPickerBuilder
import com.renrorel.german.widget.pickerview.view.OptionsPickerView
import kotlinx.android.synthetic.main.fragment_im_setting.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.link.RegisterItem
import com.werb.library.MoreAdapter

class ImSettingFragment : AppBaseFragment() {

    /**
     * The "from" argument. An empty or unknown value matches no branch in onViewCreated, so only
     * the holder registration and the back handling run.
     */
    private val WITCH by lazy {
        arguments?.getString("from").orEmpty()
    }

    /**
     * Scoped to the activity, so every instance of this fragment on the back stack shares one view
     * model, and values written on one screen are still there when another screen returns.
     */
    private val viewModel by lazy {
        ViewModelProvider(requireActivity(), ChatSettingViewModel.ViewModelFactory()).get(ChatSettingViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_im_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()

        // Holders given the listener report clicks to setOnItemClick; GapLineViewHolder is
        // registered without it. The two RegisterItem holders get currentId injected as
        // "identifier", read once here at registration time.
        recyclerView.configure { listener ->
            userSoleRegister()

            register(SelectViewHolder::class.java, listener)
            register(CoterieSettingTitleHolder::class.java, listener)
            register(EditRuleViewHolder::class.java, listener)
            register(ConditionHolder::class.java, listener)

            register(GapLineViewHolder::class.java)
            register(TitleAndSubTitleViewHolder::class.java, listener)

            // An absent currentId is injected as an empty string because of orEmpty().
            register(
                RegisterItem(
                    R.layout.layout_coterie_setting_right_title,
                    CoterieRightItemHolder::class.java,
                    injectValue = mapOf("identifier" to viewModel.currentId.orEmpty())
                )
            )

            register(
                RegisterItem(
                    R.layout.layout_coterie_setting_switch,
                    CoterieSettingSwitchHolder::class.java,
                    injectValue = mapOf("identifier" to viewModel.currentId.orEmpty())
                )
            )

            attachTo(recyclerView)
        }

        // Exactly one setup runs per instance. Each one sets the title, the list builder and the
        // click handling for its screen.
        when (WITCH) {
            "join_condition" -> {
                setupJoinCondition()
            }
            "condition_setting" -> {
                setupConditionSetting()
            }
            "add_condition" -> {
                setupAddCondition()
            }
            "manager_chat" -> {
                setupManagerChat()
            }
        }


        // Tied to this fragment's lifecycle. It navigates up first and then, on the add_condition
        // screen only, drops the unfinished group. For example, with groups {1, 2} the add button
        // sets pageNum to 3 and selectedIndex to 0, so pressing back removes every condition with
        // groupNum 3. When selectedIndex equals pageNum, the group is kept.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            findNavController().navigateUp()
            if (WITCH == "add_condition") {
                // 返回即清除当前分组未完成的规则
                if (viewModel.selectedIndex == viewModel.pageNum) {
                    //do nothing

                } else {
                    "添加时  移除对应规则分组的存储 viewModel.currentGroupNum = ${viewModel.pageNum}".logErrorDefaultTag()
                    // The matching entries are collected into a separate list first, and that list
                    // is then passed to removeAll on conditions.
                    val currentRules =
                        viewModel.conditions.filter { it.groupNum == viewModel.pageNum }
                    viewModel.conditions.removeAll(currentRules)
                    "".logErrorDefaultTag()
                }
            }
        }
    }

    /**
     * Builds the join-rule screen. hasMore chooses between the "all" mode and the custom-rules
     * mode, and the click handler switches between them. Repository conditions are requested only
     * when none have been loaded yet.
     */
    internal fun setupJoinCondition() {
        midTitle.text = string(R.string.group_chat_join_rule)
        if (viewModel.repoConditions.isEmpty()) {
            viewModel.chatRequest()
        }
        // Both helpers take this fragment. The menu opened for an existing group row also receives
        // the ShiftGroupNums instance.
        val shiftGroupNums = ShiftGroupNums(this)
        val showMoreDialog = ShowConditionMenu(this, shiftGroupNums)

        // The "all" mode sets hasMore to true and shows only the two Select rows, with "all"
        // checked.
        fun MoreAdapter.joinConditionAll() {
            viewModel.hasMore = true
            removeAllData()
            loadData(Select(title = string(R.string.all), check = true))
            loadData(Select(title = string(R.string.custom_score_rule), check = false))
        }

        // The custom mode sets hasMore to false, checks the second Select row, and adds two
        // explanatory lines followed by one row per rule group and, when there are fewer than
        // three groups, an add-rule button.
        fun MoreAdapter.joinConditionCustom() {
            viewModel.hasMore = false
            removeAllData()
            loadData(Select(title = string(R.string.all), check = false))
            loadData(Select(title = string(R.string.custom_score_rule), check = true))

            val data: MutableList<Any> = mutableListOf()

            val title = string(R.string.low_rule1_high_rule3)
            data.add(
                CoterieSettingTitleData(
                    title = title,
                    color = color(R.color.colorAssistText),
                    size = 14.0f,
                    marginLeft = 48.0f.dp2px(), dot = true
                )
            )
            data.add(Division(backgroundColor = 0x00000000, height = 12.0f.dp2px()))

            val title2 = string(R.string.low_rule1_high_rule32)
            data.add(
                CoterieSettingTitleData(
                    title = title2,
                    color = color(R.color.colorAssistText),
                    size = 14.0f,
                    marginLeft = 48.0f.dp2px(), dot = true
                )
            )
            data.add(Division(backgroundColor = 0x00000000, height = 12.0f.dp2px()))

            // Only the cached coterie's theme colour is used. When the cache, space or theme_color
            // is missing, coterie is null and colorAccent is used for the button text and border.
            val coterieResponse = SingleCoterieCache.instance.getCoterie(viewModel.currentId.orEmpty())

            val coterie = coterieResponse?.space?.let { it.theme_color?.color() }

            viewModel.logConditions(WITCH)

            // The number of distinct groupNum values picks the layout. Rows read groups 1, 2 and
            // 3, so group numbers are expected to run from 1 upward. With one group, row 1 plus
            // the add button are shown; with two, rows 1 and 2 plus the button; with three, all
            // three rows and no button.
            val groupNums = viewModel.conditions.map { it.groupNum }
            val toSet = groupNums.toSet()
            when (toSet.size) {
                1 -> {
                    data.add(GapLine(48.0f.dp2px()))
                    //展示第一个条件
                    val filter = viewModel.conditions.filter { it.groupNum == 1 }
                    data.add(
                        TitleAndSubTitle(
                            string(R.string.group_chat_join_condition1),
                            filter.joinConditionNames()
                        )
                    )
                    data.add(Division(backgroundColor = 0x00000000, height = 12.0f.dp2px()))
                    data.add(
                        CoterieSettingTitleData(
                            title = string(R.string.add_rule_with),
                            color = coterie ?: color(R.color.colorAccent),
                            size = 13.0f,
                            marginLeft = 48.0f.dp2px(),
                            enable = true,
                            background = MyApp.instance.createGradientDrawable(
                                4f.dp2pxFloat(),
                                1.5f.dp2px(),
                                coterie ?: color(R.color.colorAccent)
                            ),
                            padding = Rect((6f.dp2px()), 4f.dp2px(), 6f.dp2px(), 4f.dp2px()),
                            widthWrap = true
                        )
                    )

                }
                2 -> {
                    data.add(GapLine(48.0f.dp2px()))
                    //展示第一个条件
                    val filter = viewModel.conditions.filter { it.groupNum == 1 }
                    data.add(
                        TitleAndSubTitle(
                            string(R.string.group_chat_join_condition1),
                            filter.joinConditionNames()
                        )
                    )
                    data.add(Division(backgroundColor = 0x00000000, height = 12.0f.dp2px()))

                    val filter2 = viewModel.conditions.filter { it.groupNum == 2 }
                    data.add(
                        TitleAndSubTitle(
                            string(R.string.group_chat_join_condition2),
                            filter2.joinConditionNames()
                        )
                    )
                    data.add(Division(backgroundColor = 0x00000000, height = 12.0f.dp2px()))
                    data.add(
                        CoterieSettingTitleData(
                            title = string(R.string.add_rule_with),
                            color = coterie ?: color(R.color.colorAccent),
                            size = 13.0f,
                            marginLeft = 48.0f.dp2px(),
                            enable = true,
                            background = MyApp.instance.createGradientDrawable(
                                4f.dp2pxFloat(),
                                1.5f.dp2px(),
                                coterie ?: color(R.color.colorAccent)
                            ),
                            padding = Rect((6f.dp2px()), 4f.dp2px(), 6f.dp2px(), 4f.dp2px()),
                            widthWrap = true
                        )
                    )
                }
                3 -> {
                    data.add(GapLine(48.0f.dp2px()))
                    //展示第一个条件
                    val filter = viewModel.conditions.filter { it.groupNum == 1 }
                    data.add(
                        TitleAndSubTitle(
                            string(R.string.group_chat_join_condition1),
                            filter.joinConditionNames()
                        )
                    )
                    data.add(Division(backgroundColor = 0x00000000, height = 12.0f.dp2px()))

                    val filter2 = viewModel.conditions.filter { it.groupNum == 2 }
                    data.add(
                        TitleAndSubTitle(
                            string(R.string.group_chat_join_condition2),
                            filter2.joinConditionNames()
                        )
                    )
                    data.add(Division(backgroundColor = 0x00000000, height = 12.0f.dp2px()))

                    val filter3 = viewModel.conditions.filter { it.groupNum == 3 }
                    data.add(
                        TitleAndSubTitle(
                            string(R.string.group_chat_join_condition3),
                            filter3.joinConditionNames()
                        )
                    )
                }
                else -> {
                    data.add(
                        CoterieSettingTitleData(
                            title = string(R.string.add_rule_with),
                            color = coterie ?: color(R.color.colorAccent),
                            size = 13.0f,
                            marginLeft = 48.0f.dp2px(),
                            enable = true,
                            background = MyApp.instance.createGradientDrawable(
                                4f.dp2pxFloat(),
                                1.5f.dp2px(),
                                coterie ?: color(R.color.colorAccent)
                            ),
                            padding = Rect((6f.dp2px()), 4f.dp2px(), 6f.dp2px(), 4f.dp2px()),
                            widthWrap = true
                        )
                    )
                }
            }
            data.add(Division(backgroundColor = 0x00000000, height = 20.0f.dp2px()))

            loadData(data)
            // Records how many groups exist. The add button later sets pageNum to this count plus
            // one.
            viewModel.pageNum = toSet.size
        }


        // Rebuilds the rows with the mode saved in hasMore, so returning to this screen keeps the
        // last choice and re-reads conditions.
        recyclerView.setupData {
            if (viewModel.hasMore) {
                joinConditionAll()
            } else {
                joinConditionCustom()
            }
        }

        // position is compared with the current index of each titled row, and the first match
        // wins. Indices are looked up on every click because the rows change between modes.
        recyclerView.setOnItemClick { position ->
            when (position) {
                findPosition(string(R.string.add_rule_with)) -> {
                    // New group number = distinct groups + 1. For example, conditions in groups
                    // {1, 2} give pageNum 3. selectedIndex 0 never equals that number, so backing
                    // out of the add screen discards group 3.
                    val groupNums = viewModel.conditions.map { it.groupNum }
                    val pageNumCurrent = groupNums.toSet().size
                    viewModel.pageNum = pageNumCurrent + 1
                    //点击添加规则   添加对应规则分组
                    "加入条件 发射 viewModel.openRule2 = false".logErrorDefaultTag()
                    // Posted asynchronously, so the add screen's first build may still read the
                    // previous value (see the comment in assembleCard).
                    viewModel.multiConditionEnabled.postValue(false)
                    viewModel.selectedIndex = 0
                    "点击添加规则   viewModel.currentGroupNum = ${viewModel.pageNum}".logErrorDefaultTag()
                    findNavController().navigate(
                        R.id.toImSetting, Bundle().apply {
                            putString("from", "add_condition")
                        }, navOptions()
                    )

                }
                // Existing group rows store their group number, 1 to 3, in selectedIndex before
                // the menu opens.
                findPosition(string(R.string.group_chat_join_condition1)) -> {
                    viewModel.selectedIndex = 1
                    showMoreDialog.showConditionMenu()
                }
                findPosition(string(R.string.group_chat_join_condition2)) -> {
                    viewModel.selectedIndex = 2
                    showMoreDialog.showConditionMenu()
                }
                findPosition(string(R.string.group_chat_join_condition3)) -> {
                    viewModel.selectedIndex = 3
                    showMoreDialog.showConditionMenu()
                }
                else -> {
                    "viewModel.updateRule = ${viewModel.selectedIndex}".logErrorDefaultTag()

                    if (position == findPosition(string(R.string.all))) {
                        joinConditionAll()
                    } else {
                        joinConditionCustom()
                    }
                }
            }
        }
    }

    /**
     * 添加规则
     */
    private fun setupAddCondition() {
        // Builds the add-rule screen for group pageNum. It holds up to two rules: the first is
        // edited with inviteEnabled true and the second with inviteEnabled false.
        midTitle.text = string(R.string.add_rule)
        // Replaces the listener set in setupToolbar and applies the same discard rule as the
        // back-press callback.
        toolbar.setNavigationOnClickListener {
            findNavController().navigateUp()
            if (viewModel.selectedIndex == viewModel.pageNum) {
                //do nothing
                return@setNavigationOnClickListener
            } else {
                "移除对应规则分组的存储 viewModel.currentGroupNum = ${viewModel.pageNum}".logErrorDefaultTag()
                val currentRules =
                    viewModel.conditions.filter { it.groupNum == viewModel.pageNum }
                viewModel.conditions.removeAll(currentRules)
            }
        }
        // The finish button starts dimmed and disabled. It is enabled below once the group has at
        // least one rule.
        midDesc.let {
            it.text = string(R.string.finish)
            it.alpha = 0.4f
            it.isEnabled = false
            it.setOnClickListener(SaveClickListener(this))
        }
        viewModel.logConditions(WITCH)

        // Row layout: 0 is the first rule, 1 is the "other rule" switch, 2 is a divider, 3 is the
        // second rule (Condition2) and 4 is a divider. The replaceData calls below depend on these
        // indices.
        recyclerView.setupData {
            fun MoreAdapter.assembleCard() {
                "添加规则 viewModel.currentGroupNum = ${viewModel.pageNum}".logErrorDefaultTag()

                val currentGroupRules =
                    viewModel.conditions.filter { it.groupNum == viewModel.pageNum }

                val groupName = string(R.string.group_chat_join_rule1)
                loadData(SettingItemRight(groupName, string(R.string.click_to_add_rule)))

                // The switch is on only when the group already holds two or more rules.
                loadData(SettingItemSwitch(string(R.string.other_rule), currentGroupRules.size > 1))

                loadData(
                    Division(backgroundColor = color(R.color.colorWindowBg), height = 8.0f.dp2px())
                )
                // Read before multiConditionEnabled is reset below, so this uses the value left by the
                // previous pass.
                val enable =
                    when {
                        viewModel.multiConditionEnabled.value == true && currentGroupRules.isNotEmpty() -> true
                        else -> false
                    }
                loadData(
                    Condition2(

                        "",
                        enable
                    )
                )
                loadData(
                    Division(backgroundColor = color(R.color.colorWindowBg), height = 26.0f.dp2px())
                )

                // multiConditionEnabled reflects whether the group has a second rule. ConditionObserver
                // reacts to it.
                viewModel.multiConditionEnabled.value = currentGroupRules.size > 1
                viewModel.multiConditionEnabled.observe(
                    viewLifecycleOwner, ConditionObserver(this)
                )

                // Copies the group's stored rules into addCondition and joinCondition, which are
                // the working values the condition-setting screen edits. With no rules both are
                // cleared; with more than two, no branch runs and both keep their earlier values.
                when (currentGroupRules.size) {
                    0 -> {
                        viewModel.addCondition = null
                        viewModel.joinCondition = null
                        // Row 1 is replaced with a switch built with a third argument of false;
                        // the other switch rows use the two-argument form.
                        replaceData(1, SettingItemSwitch(string(R.string.other_rule), currentGroupRules.size > 1, false))
                    }
                    1 -> {
                        // The editor works on copies, so the entries in conditions change only
                        // when condition_setting's finish button writes them back.
                        viewModel.addCondition = currentGroupRules[0].copy()
                        viewModel.joinCondition = null
                        // 保存按钮可用
                        midDesc.let {
                            it.alpha = 1.0f
                            it.isEnabled = true
                        }
                        replaceData(
                            0,
                            SettingItemRight(string(R.string.group_chat_join_rule1), currentGroupRules[0].conditName)
                        )
                    }
                    2 -> {
                        viewModel.addCondition = currentGroupRules[0].copy()
                        viewModel.joinCondition = currentGroupRules[1].copy()
                        // 保存按钮可用
                        midDesc.let {
                            it.alpha = 1.0f
                            it.isEnabled = true
                        }
                        replaceData(
                            0,
                            SettingItemRight(string(R.string.group_chat_join_rule1), currentGroupRules[0].conditName)
                        )
                        // Row 3 shows the second rule's name, using the enable value computed
                        // above.
                        replaceData(3, Condition2(currentGroupRules[1].conditName, enable))

                    }
                }
                "viewModel.conditionRule1 = ${viewModel.addCondition}".logErrorDefaultTag()
                "viewModel.conditionRule2 = ${viewModel.joinCondition}".logErrorDefaultTag()
            }

            assembleCard()
        }
        recyclerView.setOnItemClick { position ->
            //主动获取索引值
            val clickReload =
                list.indexOfFirst { it is Condition2 }
            "规则添加 clickReload index = $clickReload".logErrorDefaultTag()

            when (position) {
                // Row 0 edits the first rule (inviteEnabled true); the Condition2 row edits the
                // second (inviteEnabled false). Both open condition_setting without nav options.
                0 -> {
                    "规则添加 设置条件1".logErrorDefaultTag()
                    viewModel.inviteEnabled = true
                    findNavController().navigate(R.id.toImSetting, Bundle().apply {
                        putString("from", "condition_setting")
                    })
                }
            }
            if (position == clickReload) {
                "规则添加 设置条件2".logErrorDefaultTag()
                viewModel.inviteEnabled = false
                findNavController().navigate(R.id.toImSetting, Bundle().apply {
                    putString("from", "condition_setting")
                })
            }
        }
    }

    /**
     * 设置对应规则条件
     */
    private fun setupConditionSetting() {
        // Builds the condition picker. condition holds a copy of the row being edited, and
        // currentClickPosition is used to shift the list when the keyboard opens.
        midTitle.text = string(R.string.condition_setting)
        midDesc.let {
            it.text = string(R.string.finish)
            it.alpha = 0.4f
            it.isEnabled = false
        }
        var condition: Condition? = null
        var currentClickPosition = 0

        // Moves the list up so the edited row stays visible. i2 is the space below the list. For
        // example, a 2000 px screen with bottom at 1900 gives i2 = 100, so an 800 px keyboard
        // shifts the list up by 700. The shift applies only while the keyboard is open and the
        // clicked row index is above 6; otherwise translation returns to 0.
        keyboardRoot.setKeyboardListener(object : KeyboardListenerLayout.Companion.OnKeyboardChangedListener {
            override fun onKeyboardStateChanged(isActive: Boolean, keyboardHeight: Int) {
                "isActive = $isActive keyboardHeight = $keyboardHeight".logErrorDefaultTag()

                recyclerView.let { v ->
                    "recyclerView.bottom = ${v.bottom}".logErrorDefaultTag()
                    val i2 = (this@ImSettingFragment.context!!).getScreenHeight() -
                        recyclerView.bottom
                    "recyclerView.bottom2 = $i2".logErrorDefaultTag()
                    val translationY = (keyboardHeight - i2).toFloat()
                    "translationY = $translationY".logErrorDefaultTag()
                    "currentClickPosition = $currentClickPosition".logErrorDefaultTag()
                    recyclerView.let { v ->
                        if (isActive && currentClickPosition > 6) {
                            v.translationY = -translationY
                        } else {
                            v.translationY = 0.0f
                        }
                    }
                }
            }
        })


        // Writes the working condition into group pageNum. With no rules yet it is appended. With
        // one rule it replaces the first rule if inviteEnabled is set, otherwise it is appended as
        // the second. With two rules it replaces the first or the second. If condition is null
        // nothing is stored, but the screen still navigates up.
        midDesc.setOnClickListener {

            condition?.let {
                val currentGroupRules =
                    viewModel.conditions.filter { item -> item.groupNum == viewModel.pageNum }
                it.groupNum = viewModel.pageNum
                when (currentGroupRules.size) {
                    0 -> {
                        viewModel.conditions.add(it)
                    }
                    1 -> {
                        if (viewModel.inviteEnabled) {
                            // indexOf matches by equality and returns the first equal entry in the
                            // whole list.
                            val indexOf = viewModel.conditions.indexOf(currentGroupRules[0])
                            viewModel.conditions[indexOf] = it
                        } else {
                            viewModel.conditions.add(it)
                        }
                    }
                    2 -> {
                        if (viewModel.inviteEnabled) {
                            val indexOf = viewModel.conditions.indexOf(currentGroupRules[0])
                            viewModel.conditions[indexOf] = it
                        } else {
                            val indexOf = viewModel.conditions.indexOf(currentGroupRules[1])
                            viewModel.conditions[indexOf] = it
                        }
                    }
                    else -> {}
                }
            }
            findNavController().navigateUp()
        }

        recyclerView.setPadding(0, 10f.dp2px(), 0, 10f.dp2px())

        // The first click after setupData marks every row with a value limit above zero as
        // checked. setupData sets it back to true.
        var choiceOnce = true
        // Starts with just the two headers: user_level at 0 and active_behavior at 1. Clicking a
        // header expands its conditions.
        recyclerView.setupData {

            //分出来两组  等级 和 活跃行为
            loadData(Select(title = string(R.string.user_level)))
            loadData(Select(title = string(R.string.active_behavior)))
            choiceOnce = true
            // Each ConditionItem posted through textPost copies its valueLimit into the working
            // condition. Finish is enabled only when that limit is above zero and the posted item
            // is checked; for example, a limit of 0 or an unchecked item dims it again.
            viewModel.cardLive.observe(viewLifecycleOwner, Observer { post ->
                post ?: return@Observer
                "post = ${post.condition} post.check = ${post.check}".logErrorDefaultTag()
                "condition = ${condition} ".logErrorDefaultTag()
                condition?.let {
                    it.valueLimit = post.condition?.valueLimit ?: 0
                }
                // The elvis operator binds tighter than >, so this reads (valueLimit ?: 0) > 0 and
                // a null condition counts as 0.
                if (condition?.valueLimit ?: 0 > 0 && post.check) {
                    "condition?.valueLimit = enable".logErrorDefaultTag()
                    midDesc.let { r ->
                        r.alpha = 1.0f
                        r.isEnabled = true
                    }
                } else {
                    "condition?.valueLimit = false".logErrorDefaultTag()
                    midDesc.let { r ->
                        r.alpha = 0.4f
                        r.isEnabled = false
                    }
                }
            })
            // The lambda parameter shadows the outer condition. It only moves currentClickPosition
            // to the EditRule row with the same conditionCode, which the keyboard shift then uses.
            viewModel.selectedCondition.observe(viewLifecycleOwner, Observer { condition ->
                condition ?: return@Observer
                //当前被点击的条件
                list.forEachIndexed { index, any ->
                    if (any is EditRule && any.data.conditionCode == condition.conditionCode) {
                        currentClickPosition = index
                    }
                }
            })
        }

        recyclerView.setOnItemClick { i ->
            condition =
                when {
                    viewModel.inviteEnabled -> viewModel.addCondition
                    else -> viewModel.joinCondition
                }
            currentClickPosition = i
            "r1 = ${viewModel.addCondition}".logErrorDefaultTag()
            "r2 = ${viewModel.joinCondition}".logErrorDefaultTag()
            "setRule1 = ${viewModel.inviteEnabled}".logErrorDefaultTag()

            // Copies the stored value limit into the matching repository condition, so the rebuilt
            // rows show the value already saved for this rule.
            if (viewModel.inviteEnabled) {
                viewModel.repoConditions.forEach {
                    if (it.conditionCode == viewModel.addCondition?.conditionCode) {
                        it.valueLimit = viewModel.addCondition?.valueLimit ?: 0
                    }
                }
            } else {
                viewModel.repoConditions.forEach {
                    if (it.conditionCode == viewModel.joinCondition?.conditionCode) {
                        it.valueLimit = viewModel.joinCondition?.valueLimit ?: 0
                    }
                }

            }
            // shown is the current adapter list, read before the rebuild; the new local list
            // shadows it.
            val shown = list
            val list = mutableListOf<Any>()
            when (i) {
                // Position 0 is always the user_level header. It expands the type-0 conditions
                // between the two headers, all unchecked, and disables finish.
                0 -> {
                    midDesc.let {
                        it.alpha = 0.4f
                        it.isEnabled = false
                    }

                    list.add(Select(title = string(R.string.user_level), check = true))
                    list.addAll(viewModel.repoConditions.filter { it.conditionType == 0 }.map { EditRule(it, false) })

                    list.add(Select(title = string(R.string.active_behavior), check = false))

                }
                // Matches every position other than 0, so the inner when chooses by the type of
                // the clicked row.
                i -> {
                    when {
                        // The only other header is active_behavior, so type-1 conditions are
                        // expanded after both headers. For example, after a type-0 expansion with
                        // two items, that header sits at index 3.
                        shown[i] is Select -> {
                            midDesc.let {
                                it.alpha = 0.4f
                                it.isEnabled = false
                            }

                            list.add(Select(title = string(R.string.user_level), check = false))
                            list.add(Select(title = string(R.string.active_behavior), check = true))

                            list.addAll(viewModel.repoConditions.filter { it.conditionType == 1 }.map { EditRule(it, false) })

                        }
                        // Type-0 rows follow the header at 0, so row i is item i - 1. For example,
                        // i = 2 checks the second level condition. Only positions 1 and 2 are
                        // handled here.
                        1 <= i && 2 >= i && shown[i] is EditRule && (shown[i] as EditRule).data.conditionType == 0 -> {
                            list.add(Select(title = string(R.string.user_level), check = true))
                            list.addAll(viewModel.repoConditions.filter { it.conditionType == 0 }.mapIndexed { index, item ->
                                EditRule(
                                    item,
                                    i == index + 1
                                )
                            })
                            list.add(Select(title = string(R.string.active_behavior), check = false))

                            // Takes a copy of the clicked condition from the rebuilt list; the
                            // rows are rebuilt in the same order, so index i is the clicked item.
                            condition = (list[i] as EditRule).data.copy()
                            if (condition!!.valueLimit > 0) {
                                midDesc.let {
                                    it.alpha = 1.0f
                                    it.isEnabled = true
                                }
                            } else {

                                midDesc.let {
                                    it.alpha = 0.4f
                                    it.isEnabled = false
                                }
                            }

                        }
                        // Type-1 rows follow both headers, so row i is item i - 2. For example, i
                        // = 3 checks the second activity condition.
                        i >= 2 && shown[i] is EditRule && (shown[i] as EditRule).data.conditionType == 1 -> {
                            list.add(Select(title = string(R.string.user_level), check = false))
                            list.add(Select(title = string(R.string.active_behavior), check = true))
                            list.addAll(viewModel.repoConditions.filter { it.conditionType == 1 }.mapIndexed { index, item ->
                                EditRule(
                                    item,
                                    i == index + 2
                                )
                            })


                            condition = (list[i] as EditRule).data.copy()

                            if (condition!!.valueLimit > 0) {
                                midDesc.let {
                                    it.alpha = 1.0f
                                    it.isEnabled = true
                                }
                            } else {

                                midDesc.let {
                                    it.alpha = 0.4f
                                    it.isEnabled = false
                                }
                            }
                        }
                    }
                }
            }
            "log condition  = ${condition}".logErrorDefaultTag()
            if (choiceOnce) {
                list.forEach {
                    if (it is EditRule) {
                        if (it.data.valueLimit > 0) {
                            it.check = true
                        }
                    }
                }
                choiceOnce = false
            }

            // other is the group's rule that is not being edited. Rows with its conditionCode are
            // disabled and show its value limit, so that condition cannot be chosen again for this
            // side.
            val other = when {
                viewModel.inviteEnabled -> viewModel.joinCondition
                else -> viewModel.addCondition
            }
            other?.let { first ->
                list.forEach {
                    if (it is EditRule) {
                        it.enable = (it.data.conditionCode != first.conditionCode)
                        if (!it.enable) it.data.valueLimit = first.valueLimit
                    }
                }
            }
            // Replaces all rows with the freshly built list.
            removeAllData()
            loadData(list)
        }
    }

    /**
     * 群聊管理
     */
    private fun setupManagerChat() {
        // Member-limit options. The picker starts at the current limit, and an unknown or missing
        // limit (index -1) is raised to 0, so all options are offered. For example, a limit of 50
        // gives index 4 and offers 50 through 500.
        val list = arrayListOf(10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400, 500)
        val index = list.indexOf(viewModel.chatInfoLive.value?.limitNum).coerceAtLeast(0)
        showPickerView(list.subList(index, list.size))


        midTitle.text = string(R.string.group_chat_manager2)
        // chatIdLive gives a newly added observer its current value, so without this flag the
        // screen could leave right after opening. Only a response that follows a save click
        // navigates up.
        var saving = false
        viewModel.chatIdLive.observe(viewLifecycleOwner, Observer {
            if (!saving) return@Observer
            saving = false
            "群管理 修改群聊详情 成功".logErrorDefaultTag()
            findNavController().navigateUp()
        })
        midDesc.let {
            it.text = string(R.string.photo_save)
            it.setOnClickListener {
                val searchText = viewModel.searchText
                val currentId = viewModel.currentId
                // The custom mode (hasMore false) is sent as type 1 with the stored conditions.
                // The "all" mode is sent as type 0 with an empty list.
                val selectedIndex = if (!viewModel.hasMore) 1 else 0
                val conditions = if (!viewModel.hasMore) viewModel.conditions else emptyList()
                // Audit comes from success, the member limit from statusCode and the chat id from
                // searchText.
                val chatInfo: SaveChat = SaveChat(
                    audit = if (viewModel.success.value == true) 1 else 0,
                    chatId = searchText,
                    conditionType = selectedIndex,
                    conditions = conditions,
                    identifier = currentId,
                    limitNum = viewModel.statusCode.value
                )
                saving = true
                viewModel.saveChat(chatInfo)
            }
        }

        viewModel.success.observe(viewLifecycleOwner, JoinCheckObserver)

        // The member-limit row shows 200 when no chat info is loaded. The join-rule row shows
        // "all" or "custom" from hasMore.
        recyclerView.setupData {
            viewModel.statusCode.observe(viewLifecycleOwner, MemberLimitObserver(this))
            removeAllData()
            loadData(
                CoterieSettingTitleData(
                    string(R.string.open_group_chat_setting),
                    color(R.color.colorContentText),
                    14.0f,
                    27.0f.dp2px(),
                    Typeface.DEFAULT_BOLD,
                    backgroundColor = color(R.color.colorWindowGreyBg)
                )
            )
            loadData(Division(backgroundColor = color(R.color.colorWindowGreyBg), height = 16.0f.dp2px()))
            loadData(Line(1.0f.dp2px(), 0, color(R.color.colorLineBg)))
            loadData(Division(backgroundColor = color(R.color.colorWindowBg), height = 10.0f.dp2px()))
            loadData(SettingItemRight(string(R.string.group_chat_join_rule), string(if (viewModel.hasMore) R.string.all else R.string.custom_score_rule)))
            loadData(SettingItemRight(string(R.string.group_chat_member_limit), String.format(string(R.string.people_count), viewModel.chatInfoLive.value?.limitNum ?: 200)))
            loadData(SettingItemSwitch(string(R.string.join_group_chat_audit), viewModel.success.value ?: false))

            loadData(Division(backgroundColor = color(R.color.colorWindowBg), height = 10.0f.dp2px()))
            loadData(Line(1.0f.dp2px(), 0, color(R.color.colorLineBg)))
            loadData(Division(backgroundColor = color(R.color.colorWindowGreyBg), height = 30.0f.dp2px()))
            loadData(
                CoterieSettingTitleData(
                    string(R.string.chat_about),
                    color(R.color.colorContentText),
                    14.0f,
                    27.0f.dp2px(),
                    Typeface.DEFAULT_BOLD,
                    backgroundColor = color(R.color.colorWindowGreyBg)
                )
            )
            loadData(Division(backgroundColor = color(R.color.colorWindowGreyBg), height = 16.0f.dp2px()))
            loadData(Line(1.0f.dp2px(), 0, color(R.color.colorLineBg)))
            loadData(Division(backgroundColor = color(R.color.colorWindowBg), height = 10.0f.dp2px()))
            loadData(SettingItemRight(string(R.string.transfer_chat), ""))
            loadData(Division(backgroundColor = color(R.color.colorWindowBg), height = 10.0f.dp2px()))
            loadData(Line(1.0f.dp2px(), 0, color(R.color.colorLineBg)))
        }
        // Row clicks here are handled by ItemBinder, not by setOnItemClick.
        recyclerView.onItemClick = ItemBinder
    }

    /**
     * Default back navigation. setupAddCondition runs later in onViewCreated and replaces this
     * listener.
     */
    private fun setupToolbar() {
        toolbar.let {
            it.navigationIcon = getSvgDrawable(requireActivity(), R.drawable.svg_back_dark)
            it.setNavigationOnClickListener {
                findNavController().navigateUp()
            }
        }
    }

    /**
     * Tells the base fragment which Register value to use for this screen.
     */
    override fun getRegisterType(): Register =
        Register.CD

    /**
     * Only showPickerView assigns this, and only setupManagerChat calls it. The picker must be
     * built before PlaceholderEvent or the finish/cancel buttons use it.
     */
    private lateinit var pvOptions: OptionsPickerView<Int>

    /**
     * EventBus
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showChoiceMemberLimit(event: PlaceholderEvent) {
        // Opens the member-limit picker built in setupManagerChat.
        pvOptions.show()
    }

    /**
     * Runs on the main thread. It stores the edited value limit on every repository condition with
     * the same code and then posts the item to cardLive, where the condition-setting observer
     * turns the finish button on or off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun textPost(event: ConditionItem) {
        viewModel.repoConditions.forEach {

            if (it.conditionCode == event.condition.conditionCode) {
                it.valueLimit = event.condition.valueLimit
            }
        }
        viewModel.cardLive.postValue(event)
    }

    /**
     * The selection callback maps the first-level index back into b. For example, with b = [50,
     * 60, …] index 1 posts 60 to statusCode, which MemberLimitObserver handles.
     */
    private fun showPickerView(b: List<Int>) {
        pvOptions = OptionsPickerBuilder(requireContext()) { options1, option2, options3, v ->
            //返回的分别是三个级别的选中位置
            val tx: Int? = b[options1]

            viewModel.statusCode.postValue(tx)
        }.setLayoutRes(R.layout.pickerview_custom_options) { v ->
            val tvFinish = v.findViewById<View>(R.id.tv_finish) as TextView
            val tvCancel = v.findViewById<View>(R.id.tv_cancel) as TextView
            // Finish calls returnData and then dismisses the picker; cancel only dismisses it.
            tvFinish.setOnClickListener {
                pvOptions.returnData()
                pvOptions.dismiss()
            }
            tvCancel.setOnClickListener {
                pvOptions.dismiss()
            }
        }
            .setContentTextSize(20)
            .setDividerColor(Color.LTGRAY)
            .setSubmitColor(color(R.color.colorTitleTextLevel2))
            .setCancelColor(color(R.color.colorTitleTextLevel2))
            .setChoiceListener(EmptyChoiceListener)
            .build<Int>()
        // Loads b as the single option list.
        pvOptions.setPicker(b, false)
    }

    override fun onDestroyView() {
        // Drops the keyboard listener before the view goes away, because the listener reads
        // recyclerView and currentClickPosition.
        keyboardRoot.clearKeyboardListener()
        super.onDestroyView()
    }

    /**
     * Hides the soft keyboard. When the condition-setting screen is destroyed, every repository
     * condition's value limit is reset to 0, so the next visit starts blank. Saved values stay in
     * conditions, addCondition and joinCondition.
     */
    override fun onDestroy() {
        super.onDestroy()
        this.hideSoftInputFromFragment()
        if (WITCH == "condition_setting") {
            "添加规则页面销毁之后，要清空 所有条件的存储值".logErrorDefaultTag()
            viewModel.repoConditions.forEach {
                it.valueLimit = 0
            }
        }
    }

    companion object
    {
        // Lets classes that are given this fragment reach the same activity-scoped view model.
        fun viewModelOf(fragment: ImSettingFragment) = fragment.viewModel
    }
}
