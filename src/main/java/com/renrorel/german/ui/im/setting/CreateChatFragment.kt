/*
 * Builds the "create group chat" screen as a list of setting rows and sends the collected settings
 * to a view model shared across the activity when the toolbar's create button is tapped.
 * onViewCreated registers row holders and loads the rows with placeholder values. It then observes
 * view model fields; each observer finds its row by its title string and replaces it. The create
 * button is enabled only while both name and avatar are non-empty. After a save, a non-null
 * chatIdLive starts status polling, and a non-null createdChatTid opens the new conversation after
 * a delay and finishes the activity; EventBus events update the description and open the
 * member-limit picker.
 */
package com.renrorel.german.ui.im.setting

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import com.renrorel.german.R
import com.renrorel.german.ui.im.setting.ChatSettingViewModel as IMSettingViewModel
import com.renrorel.german.ui.im.text
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.findIndexWithTitle as findPosition
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.SettingItemRight
import com.renrorel.german.model.SettingItemSwitch
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.coterie.setting.TextEvent
import com.renrorel.german.ui.im.event.PlaceholderEvent
import com.renrorel.german.ui.im.event.SaveChat
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.hideSoft as hideSoftInputFromFragment
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.openConversationFromCache
import com.renrorel.german.extension.isNotFastClick
import com.renrorel.german.widget.SingleChoiceRecyclerView
import com.renrorel.german.widget.builder.OptionsPickerBuilder
import com.renrorel.german.widget.pickerview.listener.ChoiceListener
import com.renrorel.german.widget.pickerview.listener.OnLayoutCustomListener
import com.renrorel.german.widget.pickerview.listener.OnOptionsSelectListener
import com.renrorel.german.widget.pickerview.view.OptionsPickerView
import com.renrorel.german.widget.card.CoterieRightItemHolder
import com.renrorel.german.widget.card.CoterieSettingSwitchHolder
import com.renrorel.german.widget.card.CoterieSettingTitleData
import com.renrorel.german.widget.card.CoterieSettingTitleHolder
import com.renrorel.german.widget.card.RightEdit
import com.renrorel.german.widget.card.RightEditHolder
import com.renrorel.german.widget.card.TextAndAvatar
import com.renrorel.german.widget.card.TextAndAvatarHolder
import com.werb.azure.Azure
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

private const val TAG = "CreateChatFragment"

/**
 * Description 创建群聊 fragment
 */

class CreateChatFragment : AppBaseFragment() {

    /**
     * One adapter per fragment instance, so it outlives each view; addSettingItems clears it first
     * so a rebuilt view does not append a second copy of the rows.
     */
    private val adapter = MoreAdapter()
    /**
     * Scoped to the activity, so name, avatar, description, limit and join settings survive the
     * view being rebuilt, and any other fragment of this activity that asks with this factory gets
     * the same object.
     */
    private val imSettingViewModel by lazy {
        ViewModelProviders.of(requireActivity(), IMSettingViewModel.ViewModelFactory())
            .get(IMSettingViewModel::class.java)
    }
    //获取选项选择器
    private lateinit var pvOptions: OptionsPickerView<Int>

    /**
     * Feeds typed group names into chatName; the name row is rebuilt with this same watcher, so
     * later typing keeps flowing into it.
     */
    private val chatNameWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            logDebug(TAG, "chatName  postValue afterTextChanged  ")
            // Trimmed, so a name of only spaces becomes empty and leaves the create button
            // disabled.
            imSettingViewModel.chatName.postValue(s.toString().trim())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    private val avatarClickListener = AvatarClickListener()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_im_setting, container, false)

    /**
     * Order matters: addSettingItems must load the rows before observeViewModel, because each
     * observer and the join-rule update look rows up by title and replace them. The picker must
     * exist before any PlaceholderEvent reaches showChoiceMemberLimit.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logDebug(TAG, "onViewCreated")
        setupToolbar()

        adapter.userSoleRegister()
        adapter.register(TextAndAvatarHolder::class.java, avatarClickListener)
        adapter.register(CoterieSettingTitleHolder::class.java)
        adapter.register(RightEditHolder::class.java)
        // Both holders below receive the current id, or an empty string when there is none,
        // through the identifier entry.
        adapter.register(
            RegisterItem(
                R.layout.layout_coterie_setting_right_title,
                CoterieRightItemHolder::class.java,
                null,
                mapOf("identifier" to ((imSettingViewModel.currentId ?: ""))))
        )
        adapter.register(
            RegisterItem(
                R.layout.layout_coterie_setting_switch,
                CoterieSettingSwitchHolder::class.java,
                null,
                mapOf("identifier" to ((imSettingViewModel.currentId ?: "")))
            )
        )

        val recyclerView: SingleChoiceRecyclerView = requireView()
            .findViewById(R.id.recyclerView)

        adapter.attachTo(recyclerView)

        addSettingItems()
        observeViewModel()

        setupOptionsPicker()
    }

    private fun observeViewModel() {

        // Observers here use the view lifecycle as owner, like chatIdLive and createdChatTid.
        // Each new view therefore replaces the observers of the previous one. Because the view model is
        // shared at activity scope, earlier values are replayed into the rebuilt rows.
        imSettingViewModel.chatAvatar.observe(viewLifecycleOwner, Observer { // 修改 头像
            // Null values are ignored, so the placeholder avatar row stays until a value arrives.
            if (it != null) {
                logDebug(TAG, "viewModel.chatAvatar observe")
                "创建群聊头像更新".logErrorDefaultTag()
                // Rows are located by their displayed title, so these titles must match the ones
                // used in addSettingItems and stay unique in the list.
                val avatarPosition =
                    adapter.findPosition(string(R.string.group_chat_avatar))
                val avatar = TextAndAvatar(string(R.string.group_chat_avatar), it)
                adapter.replaceData(avatarPosition, avatar)

                updateCreateButton()
            }
        })

        imSettingViewModel.chatName.observe(viewLifecycleOwner, Observer { // 修改 群聊名称
            logDebug(TAG, "chatName observe")
            it?.let {
                val namePosition =
                    adapter.findPosition(string(R.string.group_chat_name))

                // The replacement row keeps the same hint and watcher as the original and differs
                // only in its text.
                adapter.replaceData(
                    namePosition, RightEdit(
                        string(R.string.group_chat_name),
                        it,
                        string(R.string.please_input_group_chat_name),
                        chatNameWatcher
                    )
                )

                updateCreateButton()
            }
        })

        imSettingViewModel.chatDesc.observe(viewLifecycleOwner, Observer { // 修改 群聊简介
            it?.let {
                val namePosition =
                    adapter.findPosition(string(R.string.group_chat_desc))
                adapter.replaceData(
                    namePosition, SettingItemRight(
                        string(R.string.group_chat_desc),
                        it
                    )
                )

                updateCreateButton()
            }
        })

        // An empty conditions list forces open joining. For example, hasMore false with no
        // conditions becomes true, the row shows the "all" label and a save sends conditionType 0.
        // This is read once per view creation, not observed.
        imSettingViewModel.hasMore = imSettingViewModel.hasMore || imSettingViewModel.conditions.isEmpty()
        // 只要 有一个是任意人都给任意人
        val hasMoreStr =
            string(if (imSettingViewModel.hasMore) R.string.all else R.string.custom_score_rule)
        val namePosition =
            adapter.findPosition(string(R.string.group_chat_join_rule))
        adapter.replaceData(
            namePosition, SettingItemRight(
                string(R.string.group_chat_join_rule),
                hasMoreStr,
                backgroundColor = color(R.color.colorWindowBg)
            )
        )

        // statusCode holds the chosen member limit here; picking 300 posts 300, and the row text
        // becomes people_count formatted with 300.
        imSettingViewModel.statusCode.observe(viewLifecycleOwner, Observer { // 当前群人数### 默认
            it?.let { count ->
                val namePosition =
                    adapter.findPosition(string(R.string.group_chat_member_limit))
                adapter.replaceData(
                    namePosition, SettingItemRight(
                        string(R.string.group_chat_member_limit),
                        String.format(string(R.string.people_count), count),
                        backgroundColor = color(R.color.colorWindowBg)
                    )
                )
            }
        })
        // Read once rather than observed; a null value leaves the switch at the default of on that
        // addSettingItems set.
        imSettingViewModel.success.value?.let {// 入群是否需要审批
            val namePosition =
                adapter.findPosition(string(R.string.join_group_chat_audit))
            adapter.replaceData(namePosition, SettingItemSwitch(string(R.string.join_group_chat_audit), it))
        }

        // When chatIdLive turns non-null, the new chat's status is polled and loading stays
        // visible. Null clears loading so the create button's spinner never hangs.
        imSettingViewModel.chatIdLive.observe(viewLifecycleOwner, Observer {// 创建成功后 返回当前 chatId
            it?.let {
                "公开群 saveChatLiveData $it".logErrorDefaultTag()
                imSettingViewModel.pollCompletionStatus(it)
            } ?: showLoading(false)

        })

        // ChatCreatedObserver is attached to createdChatTid. Any non-null string posted there is
        // treated as the new chat id and starts the success flow.
        imSettingViewModel.createdChatTid.observe(viewLifecycleOwner, ChatCreatedObserver())
    }

    /**
     * Loads the full list in display order with defaults: empty avatar and name, a description
     * with only a hint, join rule "all", limit 200 and the audit switch on. Observers later
     * replace the titled rows in place; the spacer and line rows are never touched.
     */
    private fun addSettingItems() {


        adapter.removeAllData()
        adapter.loadData(
            CoterieSettingTitleData(
                string(R.string.open_group_chat),
                color = color(R.color.colorTitleTextLevel2),
                size = 14f,
                marginLeft = dp2px( 27f),
                typeface = Typeface.DEFAULT_BOLD,
                backgroundColor = color(R.color.colorWindowGreyBg)
            )
        )

        adapter.loadData(
            Division(
                color = color(R.color.colorWindowGreyBg),
                height = dp2px(16f)
            )
        )

        adapter.loadData(
            Line(
                dp2px(1f),
                0,
                color(R.color.colorLineBg)
            )
        )
        adapter.loadData(
            Division(
                color = color(R.color.colorWindowBg),
                height = dp2px(10f)
            )
        )

        adapter.loadData(
            TextAndAvatar(
                text = string(R.string.group_chat_avatar),
                avatar = ""
            )
        )
        adapter.loadData(
            RightEdit(
                title = string(R.string.group_chat_name),
                text =  "",
                hint =string(R.string.please_input_group_chat_name),
                textChangeListener = chatNameWatcher
            )
        )

        adapter.loadData(
            SettingItemRight(
                title = string(R.string.group_chat_desc),
                backgroundColor = color(R.color.colorWindowBg),
                descColor = color(R.color.color_C3C3C3),
                hint = string(R.string.please_input_group_chat_desc)
            )
        )
        adapter.loadData(
            Division(
                color = color(R.color.colorWindowBg),
                height = dp2px(10f)
            )
        )
        adapter.loadData(
            Line(
                dp2px(1f),
                0,
                color(R.color.colorLineBg)
            )
        )
        adapter.loadData(
            Division(
                color = color(R.color.colorWindowBg),
                height = dp2px(10f)
            )
        )
        adapter.loadData(
            SettingItemRight(
                title = string(R.string.group_chat_join_rule),
                desc = string(R.string.all),
                backgroundColor = color(R.color.colorWindowBg)
            )
        )
        // This 200 matches the limit the save request falls back to when statusCode has no value.
        adapter.loadData(
            SettingItemRight(
                title = string(R.string.group_chat_member_limit),
                desc = String.format(string(R.string.people_count), 200),
                backgroundColor = color(R.color.colorWindowBg)
            )
        )

        adapter.loadData(
            SettingItemSwitch(
                string(R.string.join_group_chat_audit),
                true
            )
        )
        adapter.loadData(
            Division(
                color = color(R.color.colorWindowBg),
                height = dp2px(10f)
            )
        )
        adapter.loadData(
            Line(
                dp2px(1f),
                0,
                color(R.color.colorLineBg)
            )
        )
    }

    /**
     * Hides the keyboard before the view goes away, so it does not stay open over the previous
     * screen.
     */
    override fun onDestroyView() {

        logDebug(TAG, "onDestroyView")
        this.hideSoftInputFromFragment()
        super.onDestroyView()
    }

    override fun onDestroy() {
        logDebug(TAG, "onDestroy")
        super.onDestroy()
    }

    override fun getRegisterType(): Register = Register.CD

    /**
     * Receives TextEvent on the main thread; its text becomes the description, which the chatDesc
     * observer shows and the save request sends as intro.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun descUpdate(updateTextEvent: TextEvent) {

        imSettingViewModel.chatDesc.postValue(updateTextEvent.text)
    }

    /**
     * Any PlaceholderEvent opens the member-limit picker, so pvOptions must already be set by
     * setupOptionsPicker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showChoiceMemberLimit(placeholderEvent: PlaceholderEvent) {

        pvOptions.show()
    }


    /**
     * Started from the activity, so the picked image comes back to the activity's result handling
     * under RequestCodes.pickImage rather than to this fragment.
     */
    private fun launchImagePicker() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        galleryIntent.let { requireActivity().startActivityForResult(it, RequestCodes.pickImage) }
    }

    /**
     * Called once from setupToolbar and again from the avatar, name and description observers, so
     * the button state follows the name and avatar values.
     */
    private fun updateCreateButton() {
        // The elvis binds tighter than the comparison, so a null or empty value counts as length
        // 0. For example, name "Team" with no avatar gives 4 and 0, so the button is disabled and
        // faded to 0.4 alpha.
        if (imSettingViewModel.chatName.value?.length ?: 0 > 0 &&
            imSettingViewModel.chatAvatar.value?.length ?: 0 > 0
        ) {
            view?.findViewById<EmojiAppCompatTextView>(R.id.midDesc)?.isEnabled = true
            view?.findViewById<EmojiAppCompatTextView>(R.id.midDesc)?.alpha = 1f
        } else {
            view?.findViewById<EmojiAppCompatTextView>(R.id.midDesc)?.isEnabled = false
            view?.findViewById<EmojiAppCompatTextView>(R.id.midDesc)?.alpha = 0.4f
        }
    }

    /**
     * Sets the title, back icon and button text, and wires the create and back actions. The first
     * call to updateCreateButton gives the button its starting enabled state.
     */
    private fun setupToolbar() {

        updateCreateButton()
        val titleTextView =
            requireView().findViewById<EmojiAppCompatTextView>(R.id.midTitle)
        titleTextView.text = string(R.string.create_group_chat)
        requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon =
            requireActivity().getSvgDrawable(R.drawable.svg_back_dark)
        val rightDescTextView =
            requireView().findViewById<EmojiAppCompatTextView>(R.id.midDesc)
        rightDescTextView.text = string(R.string.create)
        requireView().findViewById<EmojiAppCompatTextView>(R.id.midDesc)
            .setOnClickListener {

                // A tap too soon after the previous one does nothing: no loading indicator and
                // no save.
                if (!requireView().isNotFastClick()) return@setOnClickListener

                showLoading(true)
                // The request is built from the view model's values at the moment of the tap;
                // loading stays shown until the chatIdLive or createdChatTid handling clears it.
                imSettingViewModel.saveChat(
                    SaveChat(
                        audit = if (imSettingViewModel.success.value != false) 1 else 0,
                        conditions = imSettingViewModel.conditions,
                        identifier = imSettingViewModel.currentId ?: "",
                        chatName = imSettingViewModel.chatName.value ?: "",
                        conditionType = if (imSettingViewModel.hasMore) 0 else 1,
                        intro = imSettingViewModel.chatDesc.value,
                        avatar = imSettingViewModel.chatAvatar.value,
                        limitNum = imSettingViewModel.statusCode.value ?: 200
                    )
                )
            }

        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener {
                hideSoftInputFromFragment()
                findNavController().navigateUp()
            }
    }

    /**
     * Given to the builder's selection-change setter but ignores changes while scrolling; the
     * limit is written only by the select listener passed to the builder.
     */
    private object NoOpOptionsSelectListener : ChoiceListener {

        override fun onOptionsSelected(options1: Int, options2: Int, options3: Int) {
        }
    }

    private fun setupOptionsPicker() {

        // The picker's first option index points into this list: index 10 gives 200 and index 13
        // gives 500.
        val counts =
            arrayListOf(10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400, 500)
        // The select listener maps the chosen index to a count and posts it to statusCode, which
        // the limit row and the save request both read.
        pvOptions = OptionsPickerBuilder(
            requireContext(),
            OnOptionsSelectListener { options1, options2, options3, _ ->
                imSettingViewModel.statusCode.postValue(counts[options1])
            }
        )
            .setLayoutRes(R.layout.pickerview_custom_options, OnLayoutCustomListener {

                val tvSubmit = it.findViewById<TextView>(com.renrorel.german.R.id.tv_finish)
                val tvCancel = it.findViewById<TextView>(com.renrorel.german.R.id.tv_cancel)

                // Submit hands the current selection back through returnData before closing;
                // cancel below only closes, so no limit is posted.
                tvSubmit.setOnClickListener {
                    pvOptions.returnData()
                    pvOptions.dismiss()
                }

                tvCancel.setOnClickListener {
                    pvOptions.dismiss()
                }
            })
            .setTextSize(20)
            .setDividerColor(color(R.color.colorLineBg))
            .setSubmitColor(color(R.color.colorContentText))
            .setCancelColor(color(R.color.colorContentText))
            .setOptionsSelectChangeListener(NoOpOptionsSelectListener)
            .build<Int>()

        pvOptions.setPicker(counts, false)
    }

    /**
     * Tapping the avatar row asks for permission to read storage first and opens the gallery only
     * when it is granted; a refusal does nothing.
     */
    inner class AvatarClickListener : MoreClickListener() {

        override fun onItemClick(view: View, position: Int) {
            Azure(requireActivity())
                .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe {

                    if (it) launchImagePicker()
                }
                .request()
        }
    }

    /**
     * Handles a successful creation; a null value only clears loading.
     */
    inner class ChatCreatedObserver: Observer<String?> {

        override fun onChanged(chatId: String?) {
            chatId?.let {
                "公开群 创建成功".logErrorDefaultTag()

                // This runs in viewModelScope, which is tied to the activity-scoped view model and
                // not to this view. The two-second delay can therefore outlive the fragment's
                // view. After the delay, the chat is opened and the page closed only while the
                // fragment is still attached.
                imSettingViewModel.viewModelScope.launch {

                    "delay(2000) .....".logErrorDefaultTag()
                    // Wait two seconds before opening the chat and closing the page
                    delay(2000L)
                    // Loading is cleared and the toast shown before the attachment check below.
                    showLoading(false)
                    "EnterGroupChatEvent tid = $chatId".logErrorDefaultTag()
                    ToastUtils.showToast(string(R.string.create_success))
                    // The steps after this need the activity, so a fragment that is no longer
                    // attached stops after the toast.
                    if (!isAdded) return@launch
                    // The conversation opens only when currentId is set, while the activity
                    // finishes in either case.
                    imSettingViewModel.currentId?.let { splitId ->

                        requireActivity()
                            .openConversationFromCache(
                                splitId,
                                chatId
                            )
                    }
                    requireActivity().finish()
                }
            } ?: showLoading(false)
        }
    }

}
