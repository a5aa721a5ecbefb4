/*
 * Shows a live room's chat list and input bar, styled one of two ways depending on
 * chatRoomViewModel.isSending(). Taps on the input area open a message dialog, and for admins and
 * guests taps on a nickname open a moderation menu. Live state comes from two activity-scoped view
 * models: LiveViewModel2 fills liveInfo (role, banned flag, broadcastStatus), and
 * ChatRoomViewModel supplies messages, ban updates, draft text and new-message signals.
 * userScrolledUp is set by the scroll listener and cleared by the tips label or by reaching the
 * bottom, and it decides whether new messages auto-scroll or show the tips label.
 */
package com.renrorel.german.ui.home.coterie.live

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.isVisibility as setVisibleOrGone
import com.renrorel.german.extension.withAlpha
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.loadLine
import com.werb.library.link.RegisterItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class ChatRoomFragment : AppBaseFragment() {

    /**
     * The provider is keyed on the activity, so this fragment gets the activity's
     * ChatRoomViewModel instance, and lazy defers requireActivity() until onViewCreated or later
     * first touches it.
     */
    private val chatRoomViewModel by lazy {
        ViewModelProvider(requireActivity()).get(ChatRoomViewModel::class.java)
    }

    private val liveViewModel by lazy {
        ViewModelProvider(requireActivity()).get(LiveViewModel2::class.java)
    }

    /**
     * Stays null until liveAccess emits; until then the click guard skips its ban and broadcast
     * checks, nickname taps do nothing, and accessLives updates are ignored.
     */
    private var liveInfo: AccessLiveResponse? = null
    /**
     * While true, new-message signals show the tips label instead of auto-scrolling the list.
     */
    private var userScrolledUp = false

    companion object {
        @JvmStatic
        fun newInstance() = ChatRoomFragment()

        /**
         * Only delegates to newInstance; neither passes any arguments.
         */
        fun create() = newInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chat_room, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The edit area and the emoji button share clickListener, which tells them apart by view
        // id only to decide whether the dialog opens on the emoji panel.
        requireView().findViewById<LinearLayout>(R.id.llEdit).setOnClickListener(clickListener)
        requireView().findViewById<AppCompatImageView>(R.id.goEmoji).setOnClickListener(clickListener)
        activity?.let { context ->
            if (chatRoomViewModel.isSending()) {
                requireView().findViewById<LinearLayout>(R.id.llSend).background = ColorDrawable(context.color(R.color.colorWindowGreyBg))
                // 76.5f.toInt() truncates to 76 before it is passed to withAlpha, so the gradient
                // runs from the plain window colour to that faded version of it.
                requireView().findViewById<View>(R.id.viewChatTop).background = context.createGradientDrawable(
                    0f,
                    intArrayOf(color(R.color.colorWindowBg), withAlpha(color(R.color.colorWindowBg), 76.5f.toInt())),
                    GradientDrawable.Orientation.TOP_BOTTOM
                )
                // Rows may draw into the RecyclerView's padding in the sending style; the other
                // branch turns clipping back on.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).clipToPadding = false
            } else {
                val greystrock = context.createGradientDrawable(0f, color(R.color.black_text_0))
                requireView().findViewById<LinearLayout>(R.id.llSend).background = greystrock
                requireView().findViewById<View>(R.id.viewChatTop).background = ColorDrawable(color(R.color.black_text_0))
                requireView().findViewById<RecyclerView>(R.id.recyclerView).clipToPadding = true
            }
            // GradientDrawable clamps a corner radius to half the view's size, so 90dp gives fully
            // rounded ends for any field under 180dp tall.
            requireView().findViewById<LinearLayout>(R.id.llEdit).background = context.createGradientDrawable(
                dp2pxFloat(90f),
                color( if (chatRoomViewModel.isSending()) R.color.colorInputBg else R.color.color_000000_99)
            )
            requireView().findViewById<AppCompatImageView>(R.id.goSend).setImageDrawable(
                context.getSvgDrawable(if (chatRoomViewModel.isSending()) R.drawable.svg_live_chat_send_message else R.drawable.svg_live_chat_send_message_white)
            )
            requireView().findViewById<AppCompatImageView>(R.id.goEmoji).setImageDrawable(
                context.getSvgDrawable( if (chatRoomViewModel.isSending()) R.drawable.svg_live_chat_emoji else R.drawable.svg_live_chat_emoji_white)
            )

        }

        val layoutManager = LinearLayoutManager(requireActivity())
        // Anchors items to the bottom, so a short chat sits just above the input bar and the
        // newest message is in view.
        layoutManager.stackFromEnd = true
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        (requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(scrollListener)

        // The injected maps capture isSending() and coterieId as they are when registered; holders
        // do not see later changes.
        adapter.register(JoinMessageHolder::class.java, injectValue = mapOf("havePPT" to chatRoomViewModel.isSending()))
        adapter.register(LiveChatTextMessageHolder::class.java, injectValue = mapOf("ClickNick" to clickNick,"havePPT" to chatRoomViewModel.isSending(),"identifier" to chatRoomViewModel.coterieId))

        adapter.attachTo(requireView().findViewById<RecyclerView>(R.id.recyclerView))

        requireView().findViewById<AppCompatTextView>(R.id.tvNewMessageTips).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                requireView().findViewById<AppCompatTextView>(R.id.tvNewMessageTips).setVisibleOrGone(false)
                userScrolledUp = false
                // Scrolls to itemCount rather than the last index, the same target the auto-scroll
                // in hasNewMessage uses.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(
                    adapter.itemCount
                )
            }
        })

        liveViewModel.liveAccess.observe(viewLifecycleOwner, Observer { data ->
            liveInfo = data
        })

        // Only patches broadcastStatus into liveInfo that already exists, so a memberAccess value
        // arriving before liveAccess is dropped.
        liveViewModel.memberAccess.observe(viewLifecycleOwner, Observer { data ->
            if (liveInfo != null) {
                liveInfo!!.broadcastStatus = data.broadcastStatus
            }
        })

        chatRoomViewModel.accessLives.observe(viewLifecycleOwner, Observer {data->
            if(liveInfo != null && SessionStore.UserStore.user != null) {
                when (liveInfo!!.curMemberRole) {
                    "guest","admin" -> {
                        // For guests and admins the set accumulates across updates; if one list
                        // holds several entries for the same memberId, the last one decides.
                        for (member in data) {
                            if (member.banned) {
                                bannedUserIds.add(member.memberId)
                            } else {
                                bannedUserIds.remove(member.memberId)
                            }
                        }
                    }

                    "member" -> {
                        // A member only reacts to entries about themselves; the toast fires on
                        // every matching update, even when the banned state did not change.
                        val forbidMember = data.filter { item -> item.memberId == SessionStore.UserStore.user!!.id }.lastOrNull()
                        if(forbidMember != null) {
                            liveInfo?.banned = forbidMember.banned
                            if (liveInfo!!.banned) {
                                ToastUtils.show(string(R.string.im_shut_up))
                            } else {
                                ToastUtils.show(string(R.string.im_shut_up_relieve))
                            }
                        }
                    }
                }
            }
        })

        // Replaces the adapter contents from index 0, with MessageDiffCallback deciding which rows
        // changed.
        chatRoomViewModel.messageList.observe(viewLifecycleOwner, Observer { list ->
            adapter.refresh(0, list, MessageDiffCallback::class.java)
        })

        //发言回显
        chatRoomViewModel.commentText.observe(viewLifecycleOwner, Observer {
            // A null draft leaves the previous text in place.
            it?.let {
                requireView().findViewById<AppCompatTextView>(R.id.tvSendContent).text = it
            }
        })

        //是否有新消息
        chatRoomViewModel.hasNewMessage.observe(viewLifecycleOwner, Observer { haveNew ->

            if (userScrolledUp){
                // When the user has scrolled up, a false signal changes nothing, and a true one
                // shows the label.
                if (haveNew) {
                    requireView().findViewById<AppCompatTextView>(R.id.tvNewMessageTips).setVisibleOrGone(true)
                }
            } else {
                // Otherwise any emission, true or false, scrolls to the end.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(adapter.itemCount)
            }
        })
    }

    /**
     * Acts only on other users' messages once liveInfo is known; the member role is matched but
     * does nothing.
     */
    private val clickNick: (ImMessageItem) -> Unit = { message ->
        if (!message.isSelf && liveInfo != null ) {
            when (liveInfo!!.curMemberRole) {
                "admin","guest" -> {
                    val fm = childFragmentManager
                    val dialog = ListDialog.newInstance()
                    val menuListener: MoreClickListener = object : MoreClickListener() {
                        override fun onItemClick(view: View, position: Int) {
                            dialog.dismiss()
                            // The tapped entry is identified by comparing its title to the
                            // localized strings, so cancel, or any title matching none of them,
                            // only dismisses.
                            val title = view.tag as Menu
                            if (title.title == string(R.string.ban_user)) {
                                chatRoomViewModel.forbidUser(chatRoomViewModel.liveRoomId, message.userId, true)
                            } else if (title.title == string(R.string.unban_user)) {
                                chatRoomViewModel.forbidUser(chatRoomViewModel.liveRoomId, message.userId, false)
                            } else if (title.title == string(R.string.live_kick_out)) {
                                liveViewModel.kickOutUser(chatRoomViewModel.coterieId, chatRoomViewModel.liveRoomId, message.userId)
                            }
                        }
                    }
                    with(dialog.adapter) {
                        register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, menuListener))
                        dialog.setTitle(String.format(string(R.string.live_manage_user), message.nickname))
                        // The ban or unban entry is chosen from bannedUserIds, which reflects only
                        // the accessLives updates seen so far.
                        if(bannedUserIds.contains(message.userId)) {
                            loadData(Menu(string(R.string.unban_user)))
                        } else {
                            loadData(Menu(string(R.string.ban_user)))
                        }
                        loadData(Menu(string(R.string.live_kick_out)))
                        dialog.loadLine(this)
                        loadData(Menu(string(R.string.cancel)))
                        dialog.show(fm, ListDialog::class.java.simpleName)
                    }
                }
                "member" -> {

                }
            }
        }
    }

    private val clickListener = object :View.OnClickListener{
        override fun onClick(v: View) {
            // The banned check runs first, so a banned user sees the shut-up toast even after the
            // live has ended; a broadcastStatus of 3 gives the live_over toast instead.
            if(liveInfo != null && liveInfo!!.banned) {
                ToastUtils.show(string(R.string.im_shut_up))
            } else if (liveInfo != null && liveInfo!!.broadcastStatus == 3) {
                ToastUtils.show(string(R.string.live_over))
            } else {
                val fm = requireActivity().supportFragmentManager
                val dialog = SendLiveMessageDialog.newInstance()
                dialog.sendCallback = { text ->
                    lifecycleScope.launch {
                        // Runs in lifecycleScope, so the send is cancelled if the fragment's
                        // lifecycle ends within the 100 ms delay.
                        delay(100)
                        chatRoomViewModel.sendText(text)
                    }
                }
                // The dialog starts from the last echoed draft, or empty text if none has been
                // set.
                dialog.draftText = chatRoomViewModel.commentText.value ?: ""
                dialog.emojiOnStart = v.id == R.id.goEmoji
                dialog.show(fm, SendLiveMessageDialog.javaClass.simpleName)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment-held listener is detached from this view's RecyclerView.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).removeOnScrollListener(scrollListener)
    }

    private val adapter: MoreAdapter = MoreAdapter()
    /**
     * memberIds currently marked banned, kept as a fragment field and filled only for guest and
     * admin roles.
     */
    private val bannedUserIds = HashSet<String>()
    private val scrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            // Any upward movement, however small, marks the list as scrolled up.
            if (dy < 0) { // 上翻
                userScrolledUp = true
            } else if (dy > 0) { // 下翻
                with(requireView().findViewById<AppCompatTextView>(R.id.tvNewMessageTips)) {
                    // The flag is cleared only when the tips label is showing and the last item is
                    // fully visible; for example, with 20 messages position 19 must be completely
                    // shown. Scrolling back down while the label is hidden leaves userScrolledUp
                    // true.
                    if(this.visibility == View.VISIBLE && layoutManager.findLastCompletelyVisibleItemPosition() == adapter.list.size - 1) {
                        requireView().findViewById<AppCompatTextView>(R.id.tvNewMessageTips).visibility = View.GONE
                        userScrolledUp = false
                    }
                }
            }
        }
    }
}
