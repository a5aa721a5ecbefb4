/*
 * Shows one IM conversation, taken from the intent, as a MoreAdapter list fed by ImChatViewModel's
 * messages LiveData. The activity forwards user actions (send, pick images, take a photo, recall,
 * delete, multi-select) to the view model. Every emission of messages redraws the whole list. The
 * popup and other screens reach the activity through EventBus events on the main thread and
 * through the top-level helpers at the end. onCreate must set conversation before anything else
 * runs, and onPause saves the typed text as a draft for the chat list.
 */
package com.renrorel.german.ui.im

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.db.ImDraft
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.dispatch.MsgIdDataParams
import com.renrorel.german.im.presentation.dispatch.MsgIdMessageParams
import com.renrorel.german.im.presentation.dispatch.ResendMessageParams
import com.renrorel.german.im.presentation.dispatch.TextParams
import com.renrorel.german.im.presentation.dispatch.TextTypeParams
import com.renrorel.german.im.presentation.model.BaseViewMessage
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.im.presentation.model.ViewCustomMessage
import com.renrorel.german.im.presentation.model.ViewImageMessage
import com.renrorel.german.im.presentation.model.ViewNotificationType
import com.renrorel.german.im.presentation.model.ViewTextMessage
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.AtEditText
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.common.photopicker.PhotoPicker2
import com.renrorel.german.ui.common.photopicker.PhotoPickerKeys
import com.renrorel.german.ui.im.event.EmptyEvent
import com.renrorel.german.ui.im.holder.FromMessageHolder
import com.renrorel.german.ui.im.holder.ImImageViewHolder
import com.renrorel.german.ui.im.holder.ImageMessageHolder
import com.renrorel.german.ui.im.holder.ShareMessageViewHolder
import com.renrorel.german.ui.im.holder.SystemMessageHolder
import com.renrorel.german.ui.im.holder.TextMessageHolder
import com.renrorel.german.ui.im.holder.ToShareTopicHolder
import com.renrorel.german.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.externalImgDir
import com.renrorel.german.utils.getUriForFile
import com.renrorel.german.utils.hideSoftInput
import com.renrorel.german.widget.ChatMessagePopup
import com.werb.library.MoreAdapter
import com.werb.library.link.MultiLink
import com.werb.library.link.RegisterItem
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * A chat (an IM team: a group chat or a private one): its messages, older pages by pulling down,
 * text / photo / camera sending, a message's popup (recall, delete, multi-select), picked messages
 * made into a topic. The conversation comes in the intent; text shared into the chat comes with it.
 */
class ImChatActivity : AppBaseActivity() {

    /**
     * Scoped to this activity, so every caller here gets the same view model. It is created on
     * first use.
     */
    val imChatViewModel: ImChatViewModel by lazy { ViewModelProviders.of(this).get(ImChatViewModel::class.java) }

    /**
     * Built once on first use and handed out through getChatPopup and getChatMessagePopup.
     */
    val imPopup: ChatMessagePopup by lazy { ChatMessagePopup(this) }

    /**
     * Set in onCreate only when the intent carries a conversation. Code that can run after an
     * early finish checks isInitialized.
     */
    private lateinit var conversation: ViewConversation
    private val adapter = MoreAdapter()
    /**
     * Passed to prepareMessages on every redraw and exposed through getImagePreviews for the photo
     * preview.
     */
    private val imagePreviews = mutableListOf<ImagePreviewModel>()
    /**
     * Copied into every message's checkBoxVisible on each redraw.
     */
    private var selecting = false
    /**
     * Remembers the camera's output file between openCamera and onActivityResult.
     */
    private var captureFile: File? = null

    /**
     * The space the chat belongs to.
     */
    val coterieDetail: CoterieDetailResponse? get() = SingleCoterieCache.getCoterie(conversation.identifier)

    companion object {
        // Passed to initializeChat both on create and on pull-down.
        private const val pageSize = 20
        // Lets onActivityResult tell the camera's result from the photo picker's.
        private const val captureRequest = 0x3101

        /**
         * An image of the chat for the photo preview: its file or url and its message.
         */
        data class ImagePreviewModel(val path: String, val msgId: String)

        // A null activity makes this a no-op.
        fun start(activity: Activity?, conversation: ViewConversation) {
            activity ?: return
            activity.startActivity(Intent(activity, ImChatActivity::class.java).putExtra(KeyConstants.imConversationKey, conversation))
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)
        }

        // Same as start.
        fun open(activity: Activity?, conversation: ViewConversation) {
            start(activity, conversation)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_im_chat)
        // A missing or wrongly typed extra closes the screen before any view is wired, leaving
        // conversation unset.
        val intentConversation = intent.getSerializableExtra(KeyConstants.imConversationKey) as? ViewConversation
        if (intentConversation == null) {
            finish()
            return
        }
        conversation = intentConversation
        // The view model gets the conversation before any load or send below.
        imChatViewModel.currentConversation.value = conversation

        findViewById<AppCompatImageView>(R.id.im_back).setOnClickListener { onBackPressed() }
        // A private chat is titled with the other member's nick, any other chat with its own name.
        findViewById<EmojiAppCompatTextView>(R.id.im_title).text =
            if (conversation.type == NimTeamExt.TeamType.C2C.get()) conversation.c2.nick else conversation.cName
        findViewById<AppCompatImageView>(R.id.im_more).setOnClickListener { openDetail() }
        findViewById<AppCompatImageView>(R.id.im_gallery).setOnClickListener(GalleryPickClickListener(this))
        findViewById<AppCompatImageView>(R.id.im_camera).setOnClickListener(CameraGalleryClickListener(this))
        findViewById<AppCompatTextView>(R.id.comment_send).setOnClickListener(CommentSendClickListener(this))
        findViewById<AppCompatTextView>(R.id.im_to_topic).setOnClickListener(TopicMenuClickListener(this))
        findViewById<AppCompatTextView>(R.id.im_select_cancel).setOnClickListener { setSearchMode("", false) }
        findViewById<AppCompatTextView>(R.id.im_not_member).setOnClickListener(JoinRetryClickListener(this))
        // Restores the saved draft; with no draft the input starts empty.
        findViewById<AtEditText>(R.id.comment_content).setText(conversation.imDraft?.content ?: "")

        setupMessages()
        val refresh = findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // Pull-down reloads through initializeChat with the same page size.
        refresh.setOnRefreshListener { imChatViewModel.initializeChat(pageSize) }
        // The spinner stops on any change of isSelecting, not of messages.
        imChatViewModel.isSelecting.observe(this, Observer { refresh.isRefreshing = false })
        imChatViewModel.initializeChat(pageSize)
        imChatViewModel.updateReadStatus()
        // Runs last, so shared text is sent only after the list and the view model are set up.
        applySharedText()
    }

    private fun setupMessages() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        // The list fills from the bottom, as chats do, even when there are few messages.
        recyclerView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        // Every holder gets the space identifier injected.
        val inject = mapOf<String, Any>("identifier" to conversation.identifier)
        val textListener = MessageLongClickListener(this)
        val imageListener = MessageClickListener(this)
        val shareListener = MessageLongPressListener(this)
        // Each message kind has an outgoing layout and an incoming layout. The link objects below
        // pick between them per message.
        val toText = RegisterItem(R.layout.item_im_to_message, TextMessageHolder::class.java, textListener, inject)
        val fromText = RegisterItem(R.layout.item_im_from_message, FromMessageHolder::class.java, textListener, inject)
        val toImage = RegisterItem(R.layout.item_im_to_image, ImImageViewHolder::class.java, imageListener, inject)
        val fromImage = RegisterItem(R.layout.item_im_from_image, ImageMessageHolder::class.java, imageListener, inject)
        val toShare = RegisterItem(R.layout.item_im_to_share_topic, ToShareTopicHolder::class.java, shareListener, inject)
        val fromShare = RegisterItem(R.layout.item_im_from_share_topic, ShareMessageViewHolder::class.java, shareListener, inject)
        val systemItem = RegisterItem(R.layout.item_im_system_message, SystemMessageHolder::class.java, null, inject)
        adapter.multiRegister(object : MultiLink<ViewTextMessage>() {
            override fun link(data: ViewTextMessage) = if (data.isSelf) toText else fromText
        })
        adapter.multiRegister(object : MultiLink<ViewImageMessage>() {
            override fun link(data: ViewImageMessage) = if (data.isSelf) toImage else fromImage
        })
        adapter.multiRegister(object : MultiLink<ViewCustomMessage>() {
            override fun link(data: ViewCustomMessage) = when {
                // Custom types whose ordinal is at or before RecallMessage are drawn as system
                // rows. This relies on the enum's order, so a type added before RecallMessage
                // would also become a system row.
                data.type.ordinal <= ViewNotificationType.RecallMessage.ordinal -> systemItem
                data.isSelf -> toShare
                else -> fromShare
            }
        })
        adapter.attachTo(recyclerView)
        // A null list is shown as an empty one.
        imChatViewModel.messages.observe(this, Observer { showMessages(it ?: mutableListOf()) })
    }

    private fun showMessages(messages: MutableList<BaseViewMessage>) {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        // canScrollVertically(1) is false at the bottom. The position is checked before the
        // reload, and the view only jumps to the newest message when the user was already there,
        // so reading older messages is not disturbed.
        val atBottom = !recyclerView.canScrollVertically(1)
        // The displayed list comes from prepareMessages, which also receives imagePreviews.
        val display = imChatViewModel.prepareMessages(messages, imagePreviews)
        display.forEach { it.checkBoxVisible = selecting }
        // The whole list is replaced on each redraw, not diffed.
        adapter.removeAllData()
        adapter.loadData(display)
        if (atBottom && display.isNotEmpty()) recyclerView.scrollToPosition(display.size - 1)
    }

    /**
     * Text and images shared into this chat from another screen are sent at once.
     */
    private fun applySharedText() {
        // Only a share into the chat carries these extras; a normal open returns here.
        if (!intent.getBooleanExtra(KeyConstants.formShareKey, false)) return
        val text = intent.getStringExtra(KeyConstants.textKey)
        // Text is sent only when the share is marked as text and is not empty.
        if (intent.getBooleanExtra(KeyConstants.isTextKey, false) && !text.isNullOrEmpty()) {
            imChatViewModel.sendTextMessage(text, null, null)
        }
        (intent.getSerializableExtra(KeyConstants.imagesKey) as? ArrayList<*>)?.filterIsInstance<String>()?.let {
            if (it.isNotEmpty()) imChatViewModel.sendImages(it)
        }
        // RESULT_OK is set for any share, whether or not anything was sent.
        setResult(Activity.RESULT_OK)
    }

    /**
     * A private chat's member; a group chat's info (leave, dissolve: the chat kinds of the space's
     * chat records); the space's own team's detail.
     */
    private fun openDetail() {
        // A private chat opens the other member's detail. The three space chat kinds open the chat
        // info page. Anything else opens the group detail with the cached space, which may be
        // null.
        if (conversation.type == NimTeamExt.TeamType.C2C.get()) {
            ImUserDetailActivity.launch(this, conversation)
        } else if (conversation.chat_type in listOf(NimTeamExt.PUBLIC, NimTeamExt.PRIVATE, NimTeamExt.VIP)) {
            ImNavActivity.start(this, "chat_info", conversation.identifier, conversation.id)
        } else {
            ImGroupDetailActivity.launch(this, conversation, coterieDetail?.space)
        }
    }

    fun getChatPopup(): ChatMessagePopup = imPopup

    fun getImagePreviews(): List<ImagePreviewModel> = imagePreviews

    fun openUserProfile(userId: String) {
        // The profile gets a UserInfo that carries only the id.
        ProfileActivity.launch(this, conversation.identifier, UserInfo().apply { id = userId })
    }

    /**
     * Multi-select: every message gets a check box (msgId, when not empty, is checked first); the
     * bar for making the checked messages a topic replaces the input.
     */
    fun setSearchMode(msgId: String, enabled: Boolean) {
        selecting = enabled
        // The message is checked only when multi-select turns on.
        if (enabled && msgId.isNotEmpty()) imChatViewModel.checkCheckbox(msgId)
        findViewById<View>(R.id.im_select_bar).visibility = if (enabled) View.VISIBLE else View.GONE
        findViewById<View>(R.id.im_input_bar).visibility = if (enabled) View.GONE else View.VISIBLE
        // Redraws from the current messages so the check boxes appear or disappear; with no
        // messages yet nothing is redrawn.
        imChatViewModel.messages.value?.let { showMessages(it) }
    }

    /**
     * Runs action unless the other member of a private chat is muted (blocked): then it asks to lift
     * that first.
     */
    fun sendWithCheck(action: () -> Unit) {
        if (conversation.type == NimTeamExt.TeamType.C2C.get()) {
            // The member lookup is asynchronous: MuteCheckCallback decides later whether action
            // runs.
            TeamSessionManager.fetchTeamMember(conversation.id, conversation.c2.accid, MuteCheckCallback(this, action))
        } else {
            // Group chats send at once.
            action()
        }
    }

    fun sendComment() {
        val input = findViewById<AtEditText>(R.id.comment_content)
        // The text is handed on as typed, and the input is cleared afterwards.
        sendMessage(input.text.toString())
        input.text?.clear()
    }

    fun sendMessage(text: String) {
        imChatViewModel.sendTextMessage(text, null, null)
    }

    fun openGallery() {
        // Up to 9 photos, no camera tile, 4 columns. The picks come back in onActivityResult under
        // REQUEST_PHOTO.
        PhotoPicker2.PhotoPickerBuilder(this, conversation.identifier)
            .setMaxCount(9)
            .setShowCamera(false)
            .setSpanCount(4)
            .start()
    }

    fun openCamera() {
        // The time in the name gives each capture its own file.
        val file = File(externalImgDir(), "capture_${System.currentTimeMillis()}.jpg")
        captureFile = file
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera writes the full image to this file through its content uri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(file))
        startActivityForResult(intent, captureRequest)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or camera sends nothing.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            PhotoPickerKeys.REQUEST_PHOTO -> (data?.getSerializableExtra(PhotoPickerKeys.EXTRA_PHOTOS) as? ArrayList<*>)
                ?.filterIsInstance<String>()?.let { if (it.isNotEmpty()) imChatViewModel.sendImages(it) }
            // Nothing is sent when captureFile is null or the camera wrote no file.
            captureRequest -> captureFile?.let { if (it.exists()) imChatViewModel.sendImage(it.absolutePath) }
        }
    }

    override fun onPause() {
        super.onPause()
        // After an early finish in onCreate there is no conversation to save a draft for.
        if (!::conversation.isInitialized) return
        val draft = ImDraft().apply {
            conversationId = conversation.id
            content = findViewById<AtEditText>(R.id.comment_content).text?.toString()
            time = System.currentTimeMillis()
        }
        // A draft is posted on every pause, even with empty text, stamped with the current time.
        ChatListRepository.postEvent(ChatListEvent.UpdateDraftMessage, draft)
    }

    override fun finish() {
        super.finish()
        // Plays the slide-out animation after the screen closes.
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_current_to_right)
    }

    /**
     * A failed message to send again (text: its text; image: its file).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nimAtEvent(params: TextTypeParams) {
        // Text is resent by its content and an image by its path; the original message goes along
        // as the last argument. Other types are ignored.
        when (val message = params.type) {
            is ViewTextMessage -> imChatViewModel.sendTextMessage(message.content, null, message.message)
            is ViewImageMessage -> imChatViewModel.sendImage(message.path, message.message)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nimResendMessageEvent(params: ResendMessageParams) {
        // Used for multi-select: the event carries the message to check and whether selection is
        // on.
        setSearchMode(params.msgId, params.checked)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nimReCallMessageEvent(params: MsgIdDataParams) {
        // The recall itself is done by the view model.
        imChatViewModel.recallMessage(params.data)
    }

    /**
     * A recalled text back into the input, to edit and send again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nimReCallEditEvent(params: TextParams) {
        val input = findViewById<AtEditText>(R.id.comment_content)
        input.setText(params.text)
        // Puts the cursor after the restored text.
        input.setSelection(input.length())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nimDeleteMessageEvent(params: MsgIdMessageParams) {
        // Deletion is done by the view model.
        imChatViewModel.deleteMessage(params.message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun imPopShowEvent(state: ShowState) {
        // The keyboard is hidden when the message popup opens. A hide event changes nothing here.
        if (state.show) hideSoftInput()
    }

    /**
     * The chat was left or dissolved from its detail screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishChat(event: EmptyEvent) {
        // Closes the chat through finish, so the slide-out animation plays.
        finish()
    }
}

/**
 * Top-level access to the activity's popup for code outside the activity.
 */
fun getChatMessagePopup(activity: ImChatActivity): ChatMessagePopup = activity.getChatPopup()

/**
 * Returns the activity's own view model instance.
 */
fun getChatViewModel(activity: ImChatActivity): ImChatViewModel = activity.imChatViewModel

/**
 * The message popup's multi-select button: starts multi-select with msgId checked.
 */
fun retryMessageById(activity: ImChatActivity, msgId: String, checked: Boolean) {
    // Posts to the default EventBus. nimResendMessageEvent receives it on the main thread and
    // calls setSearchMode.
    EventBus.getDefault().post(ResendMessageParams(msgId, checked))
}
