/*
 * Shows a two-column grid of group chats, either the open chats or the user's own chats depending
 * on the type argument, and handles taps that join or enter a chat. loadChatList asks the
 * activity-scoped view model to load a list, and observeData moves each result into the
 * MoreAdapter or an EmptyData placeholder. A tap goes through ChatInfoItemClickListener to
 * joinChat or straight into a chat. ChatInfoObserver and JoinChatObserver react to the view
 * model's chatInfo and joinChat values by entering the chat, toasting or showing
 * ApplyJoinToChatDialog. Because sibling instances share one view model, each reaction is gated on
 * userVisibleHint so only the visible page acts.
 */
package com.renrorel.german.ui.im.setting

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import com.renrorel.german.R
import com.renrorel.german.ui.im.setting.ChatSettingViewModel as IMSettingViewModel
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.string
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.IMApi
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.im.event.ChatInfo
import com.renrorel.german.ui.im.event.ChatInfoVo
import com.renrorel.german.ui.im.event.JoinChat
import com.renrorel.german.ui.im.event.UnusedEvent
import com.renrorel.german.ui.im.holder.EmptyData
import com.renrorel.german.ui.im.holder.EmptyDataHolder
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.openConversationFromCache
import com.renrorel.german.widget.card.ChatInfoHolder
import com.renrorel.german.widget.dialog.ApplyJoinToChatDialog
import kotlinx.android.synthetic.main.fragment_explore_child.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class ExploreChildFragment : AppBaseFragment() {

    /**
     * Scoped to the hosting activity, so every ExploreChildFragment in that activity shares this
     * instance and its LiveData values.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(
                requireActivity(), IMSettingViewModel.ViewModelFactory()
        )[IMSettingViewModel::class.java]
    }

    /**
     * One adapter per fragment, holding ChatInfoVo items and, when a list is empty, a single
     * EmptyData placeholder.
     */
    private val adapter = MoreAdapter()

    /**
     * Falls back to CAN_USE when there are no arguments or no TYPE_KEY; any other string, e.g.
     * newInstance("mine"), selects the loadMyChatList and myChats branch.
     */
    private val type by lazy { arguments?.getString(TYPE_KEY) ?: CAN_USE }

    override fun getRegisterType(): Register = Register.CD

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        logDebug("ExploreChildFragment", "onCreate")
        // Tied to the fragment's lifecycle rather than the view's, so the observer survives view
        // recreation.
        viewModel.chatInfo.observe(this, ChatInfoObserver(this))
    }

    /**
     * Acts on showType: 0 enters the chat after a 2 second loading pause, 1 shows a member-full
     * toast, 2 opens the apply dialog, and 3 opens the dialog only when there are join conditions
     * and otherwise joins at once. Other values and null are ignored.
     */
    class ChatInfoObserver(private val fragment: ExploreChildFragment) : Observer<ChatInfo> {
        override fun onChanged(t: ChatInfo?) {
            t?.apply {
                logDebug("ExploreChildFragment", "observe ${fragment.userVisibleHint} showType = $showType")
                // The shared view model hands the same ChatInfo to every instance, so only the
                // page the user sees responds.
                if (fragment.userVisibleHint) {
                        when (showType) {
                            0 -> {
                                // This coroutine is not cancelled with the fragment;
                                // forwardToChat's isAdded check is what keeps it from navigating
                                // after detach.
                                GlobalScope.launch(Dispatchers.Main){
                                    fragment.showLoading(true)
                                    delay(2000)
                                    fragment.showLoading(false)
                                    fragment.forwardToChat(tid)
                                }
                            }
                            1 -> ToastUtils.showToast(string(R.string.chat_member_full))
                            2 -> run {
                                ApplyJoinToChatDialog().also {
                                    it.setChatInfo(this)
                                }.show(fragment.childFragmentManager,
                                        ApplyJoinToChatDialog::class.java.simpleName)
                            }
                            3 -> {
                                if (conditions.isNotEmpty()){
                                    ApplyJoinToChatDialog().also {
                                        it.setChatInfo(this)
                                    }.show(fragment.childFragmentManager,
                                            ApplyJoinToChatDialog::class.java.simpleName)
                                }else {
                                    // Direct join for showType 3 with no conditions; the onNext
                                    // result is ignored, errors are only logged, and only
                                    // completion leads into the chat.
                                    IMApi.api
                                            .joinChat(JoinChat("", id, identifier))
                                            .applyNetSchedulers()
                                            .compose(handleResponse())
                                            .subscribe({ }, {
                                                logDebug("ExploreChildFragment", "joinChat onError ->${it.message}")
                                                  },{
                                                logDebug("ExploreChildFragment", "joinChat onComplete")
                                                // Runs in the view model's scope, so the delayed
                                                // navigation outlives the fragment view but is
                                                // cancelled when the view model is cleared.
                                                fragment.viewModel.viewModelScope.launch {
                                                    fragment.showLoading(true)
                                                    delay(2000)
                                                    fragment.showLoading(false)
                                                    fragment.forwardToChat(tid)
                                                }
                                            }).bindToActivityLifecycle(fragment.context as AppCompatActivity)
                                }

                            }
                        }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_explore_child, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logDebug("ExploreChildFragment", "onViewCreated")

        // Two columns; EmptyData gets both spans so the placeholder fills the full width, while
        // each chat card takes one.
        val layoutManager = GridLayoutManager(context, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.list[position] is EmptyData) 2 else 1
            }
        }

        rvChatGroupList.layoutManager = layoutManager
        // Holders are registered before attachTo so the adapter can bind both item kinds when data
        // arrives.
        adapter.register(ChatInfoHolder::class.java, ChatInfoItemClickListener(this))
        adapter.register(EmptyDataHolder::class.java)
        adapter.attachTo(rvChatGroupList)

        // Observers are set up before the first loadChatList so the loaded list reaches the
        // adapter.
        observeData()

        // Pull-to-refresh repeats the same load; the spinner is turned off through joinedState in
        // observeData.
        refreshChatGroup.setOnRefreshListener { loadChatList() }

        loadChatList()
    }

    class ChatInfoItemClickListener(private val fragment: ExploreChildFragment)
        : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Depends on the bound holder having stored its ChatInfoVo as the view tag; any other
            // tag makes this cast throw.
            val info = view.tag as ChatInfoVo
            // showType 2 and 3 both request join info; 0 enters after the loading pause; 1 and any
            // other value do nothing on tap.
            when (info.showType) {
                2 -> fragment.joinChat(info)
                3 -> fragment.joinChat(info)
                0 -> {
                    fragment.viewModel.viewModelScope.launch {
                        fragment.showLoading(true)
                        delay(2000)
                        fragment.showLoading(false)
                        fragment.forwardToChat(info.tid.orEmpty())
                    }
                }
            }
        }
    }

    private fun forwardToChat(id: String) {
        // Quietly skips navigation when there is no current id or the fragment is no longer
        // attached, which matters because callers reach here after a 2 second delay.
        if (viewModel.currentId.isNullOrEmpty()) return
        if (!isAdded) return
        requireActivity().openConversationFromCache(viewModel.currentId!!, id)
    }

    private fun joinChat(vo: ChatInfoVo) {
        // A missing chat id or current id is sent as an empty string rather than skipping the
        // request.
        viewModel.fetchJoinChatInfo(JoinChat(chatId = vo.id.orEmpty(), identifier = viewModel.currentId ?: ""))
    }


    private fun loadChatList() {
        if (type == CAN_USE) {
            // The elvis return leaves the function without loading anything when currentId is
            // null, in either branch.
            viewModel.loadOpenChatList(viewModel.currentId ?: return)
        } else {
            viewModel.loadMyChatList(viewModel.currentId ?: return)
        }

    }
    /**
     * After a join, a chatInfo with showType 2 counts as an application, so only a success toast
     * appears; otherwise the user is taken into the joined chat after the loading pause.
     */
    class JoinChatObserver(private val fragment: ExploreChildFragment) : Observer<JoinChat> {
        override fun onChanged(t: JoinChat?) {
            "加入群聊成功 准备进入群聊。。。。。id = ${t?.tid} userVisibleHint =${fragment.userVisibleHint}".logErrorDefaultTag()
            if (fragment.userVisibleHint) {
                val chatInfo = fragment.viewModel.chatInfo.value
                if (chatInfo!=null&& chatInfo.showType==2){
                    ToastUtils.showSuccessToast(string(R.string.apply_succeed))
                }else{
                    fragment.viewModel.viewModelScope.launch {
                        // A null JoinChat launches a coroutine that does nothing.
                        t?.let {
                            fragment.showLoading(true)
                            delay(2000)
                            fragment.showLoading(false)
                            fragment.forwardToChat(it.tid.toString())
                        }
                    }
                }
            }
        }
    }
    /**
     * Chooses which list LiveData to follow by type; joinChat is observed only on CAN_USE pages,
     * while joinedState is observed on both.
     */
    private fun observeData() {
        if (type == CAN_USE) {
            viewModel.openChats.observe(this, Observer {
                // A null response or a null or empty list all count as 0 and show the placeholder.
                val itemCount = it?.chatInfoVos?.size ?: 0
                if (itemCount > 0) {
                     // Cleared before loading so each response replaces the list instead of
                     // appending to it.
                     adapter.removeAllData()
                    it?.chatInfoVos?.apply { adapter.loadData(this) }
                } else {
                    adapter.removeAllData()
                    adapter.loadData(EmptyData(R.drawable.svg_home_empty, text = R.string.empty_chat_group))
                }
            })
            // Unlike the other observers, this one is scoped to the view lifecycle, so it stops
            // getting updates once this fragment's view is gone; the userVisibleHint check inside
            // is what limits it to the visible page.
            viewModel.joinChat.observe(viewLifecycleOwner, JoinChatObserver(this))
        } else {
            viewModel.myChats.observe(this, Observer {
                val itemCount = it?.chatInfoVos?.size ?: 0
                if (itemCount > 0) {
                    adapter.removeAllData()
                    it?.chatInfoVos?.apply { adapter.loadData(this) }
                } else {
                    adapter.removeAllData()
                    adapter.loadData(EmptyData(R.drawable.svg_home_empty, text = R.string.empty_chat_group))
                }
            })
        }
        // joinedState drives the refresh spinner, and only on the visible page, so a hidden
        // sibling's indicator is left alone.
        viewModel.joinedState.observe(this, Observer {
            if (!userVisibleHint) return@Observer
            it?.let {
                refreshChatGroup.isRefreshing = it

            }
        })
    }

    override fun onDestroyView() {
        logDebug("ExploreChildFragment", "onDestroyView")
        // LiveData replays its latest value to new observers, so clearing chatInfo keeps an old
        // join decision from firing again; ChatInfoObserver skips the null.
        viewModel.chatInfo.value = null
        super.onDestroyView()
    }

    //取消群聊通知的时候
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshGroupChatList(unused: UnusedEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} ClearNotificationCount $unused")
        loadChatList()
    }

    companion object {

        /**
         * Bundle key under which newInstance stores the type and the lazy type reads it back.
         */
        private const val TYPE_KEY = "value"
        private const val CAN_USE = "can_use"

        /**
         * Pass CAN_USE's value for the open-chat page; any other string gives the my-chats page.
         */
        fun newInstance(type: String): ExploreChildFragment =
                ExploreChildFragment().apply {
                    arguments = Bundle().apply { putString(TYPE_KEY, type) }
                }
    }
}
