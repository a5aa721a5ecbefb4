/*
 * Lets the user pick where to send shared content: a chat conversation when the toChat extra is
 * true, otherwise a coterie. All inputs come from intent extras read lazily. In chat mode the list
 * is filled from the chat-list view model's conversation cache, narrowed to the circle named by
 * whichever payload is present. In coterie mode spaces load page by page through the user view
 * model. A conversation tap either confirms and sends one custom message through ImChatViewModel,
 * or opens ImChatActivity for a result; a coterie tap opens the editor with the same text, images
 * and files.
 */
package com.renrorel.german.widget.share

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.R
import com.renrorel.german.extension.withIdentifier as formatWithIdentifier
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.im.presentation.business.ImSession
import com.renrorel.german.im.presentation.dispatch.LoginStatusParams
import com.renrorel.german.im.presentation.model.CourseMessage
import com.renrorel.german.im.presentation.model.CustomMessageType
import com.renrorel.german.im.presentation.model.GoodsMessage
import com.renrorel.german.im.presentation.model.IMSharedChat
import com.renrorel.german.im.presentation.model.ImCourseMessage
import com.renrorel.german.im.presentation.model.ImGoodsMessage
import com.renrorel.german.im.presentation.model.ImLiveMessage
import com.renrorel.german.im.presentation.model.ImSharedChatMessage
import com.renrorel.german.im.presentation.model.ImSharedImageMessage
import com.renrorel.german.im.presentation.model.ImSharedTopicMessage
import com.renrorel.german.im.presentation.model.ImVipCardMessage
import com.renrorel.german.im.presentation.model.ImVoteMessage
import com.renrorel.german.im.presentation.model.LiveMessage
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.SharedImage
import com.renrorel.german.im.presentation.model.SharedTopic
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.im.presentation.model.VipCardMessage
import com.renrorel.german.im.presentation.model.VoteMessage
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Empty
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel as UserViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.im.ImConversationViewModel as ChatListViewModel
import com.renrorel.german.ui.im.ImChatActivity
import com.renrorel.german.ui.im.ImChatViewModel
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.dialog.AskDialog
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.activity_share_to_x.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class ShareToXActivity : AppBaseActivity() {
    /**
     * Defaults to true, so an intent without this extra opens in chat mode.
     */
    private val toChatLazy = lazy { intent.getBooleanExtra(KeyConstants.keys.toChat(), true) }
    private val adapter = MoreAdapter()

    /**
     * The text, image and file extras are used only when forwarding to ImChatActivity or the
     * editor; the dispatch between send methods looks only at the share payloads below.
     */
    private val isTextLazy = lazy { intent.getBooleanExtra(KeyConstants.keys.isText(), false) }
    private val loadTextLazy = lazy { intent.getStringExtra(KeyConstants.keys.loadText()) }
    /**
     * The as? cast yields null when the extra is absent or not an ArrayList; the String element
     * type is not checked at runtime.
     */
    private val loadImagesLazy =
        lazy { intent.getSerializableExtra(KeyConstants.keys.loadImages()) as? ArrayList<String> }

    private val loadFilesLazy =
        lazy { intent.getSerializableExtra(KeyConstants.keys.loadFiles()) as? ArrayList<String> }

    private val shareChatLazy =
        lazy { intent.getSerializableExtra(KeyConstants.keys.shareChat()) as? IMSharedChat }

    private val shareTopicLazy =
        lazy { intent.getSerializableExtra(KeyConstants.keys.shareTopic()) as? SharedTopic }

    private val shareVoteLazy =
        lazy { intent.getSerializableExtra(KeyConstants.keys.shareVote()) as? VoteMessage }

    private val shareLiveLazy =
        lazy { intent.getSerializableExtra(KeyConstants.keys.shareLive()) as? LiveMessage }

    private val shareCourseLazy =
        lazy { intent.getSerializableExtra(KeyConstants.keys.shareCourse()) as? CourseMessage }

    private val shareGoodsLazy =
        lazy { intent.getSerializableExtra(KeyConstants.keys.shareGoods()) as? GoodsMessage }

    private val sharedPunchLazy =
        lazy { intent.getSerializableExtra(KeyConstants.keys.sharedImage()) as? SharedImage }

    /**
     * At most one of these payloads is expected per launch; if several are set, itemClickListener
     * and the circle lookup in onCreate each pick one by their own fixed order.
     */
    private val shareVipLazy =
        lazy { intent?.getSerializableExtra(KeyConstants.keys.shareVip()) as? VipCardMessage }
    /**
     * Both forms scope the view models to this activity; the lazies are first touched in onCreate,
     * after the activity is attached.
     */
    private val imChatViewModelLazy = lazy { ViewModelProviders.of(this).get(ImChatViewModel::class.java) }
    private val chatListViewModelLazy = lazy {
        ViewModelProviders.of(this)
            .get(ChatListViewModel::class.java)
    }
    private val coterieViewModelLazy = lazy { ViewModelProvider(this).get(CoterieViewModel::class.java) }
    private val userViewModelLazy = lazy { ViewModelProvider(this).get(UserViewModel::class.java) }
    private val imChatViewModel by imChatViewModelLazy
    private val chatListViewModel by chatListViewModelLazy
    private val coterieViewModel by coterieViewModelLazy
    private val userViewModel by userViewModelLazy
    private val toChat by toChatLazy

    private val isText by isTextLazy
    private val loadText by loadTextLazy
    private val loadImages by loadImagesLazy

    private val loadFiles by loadFilesLazy
    private val shareChat by shareChatLazy
    private val shareTopic by shareTopicLazy
    private val shareVote by shareVoteLazy
    private val shareLive by shareLiveLazy
    private val shareCourse by shareCourseLazy
    private val shareGoods by shareGoodsLazy
    private val sharedPunch by sharedPunchLazy
    private val shareVip by shareVipLazy
    /**
     * Copied from toChat in onCreate; the cache observer and nimLoginEvent both return early when
     * it is false, so coterie mode ignores conversation updates.
     */
    private var inChatMode = false
    /**
     * Only Coterie rows open the editor; taps on other rows, such as an Empty placeholder, do
     * nothing here.
     */
    private val coterieClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val item = adapter.list[position]
            if (item is Coterie) {
                openEditor(item)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_to_x)

        // Gives ImChatViewModel a placeholder conversation before anything observes it; each share
        // method replaces it with the tapped conversation just before sending.
        imChatViewModel.currentConversation.value = ViewConversation().apply { this.id = "default" }
        toolbar.navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        // Coterie lists are paged through pageIndex in loadCoteries, while the chat list arrives
        // whole from the cache, so the scroll listener is added only for coteries.
        if (!toChat) {
            ryv.addOnScrollListener(loadMoreListener)
        }

        adapter.userSoleRegister()

        // isChat is true unless a chat is being shared. itemClickListener is declared further
        // down, but as a property initializer it already exists when onCreate runs.
        adapter.register(
            RegisterItem(
                R.layout.layout_im_share_content,
                ConversationViewHolder::class.java,
                itemClickListener,
                mapOf("isChat" to (shareChat == null))
            )
        )
        adapter.register(
            RegisterItem(
                R.layout.layout_im_share_coterie,
                CoterieViewHolder::class.java,
                coterieClickListener
            )
        )
        adapter.attachTo(ryv)

        // Must be set before the cache observer below is registered, since LiveData can deliver a
        // cached value as soon as the activity is started.
        inChatMode = toChat
        if (toChat) {
            if (shareTopic != null) {
                midTitle.text = string(R.string.share_send_topic_to_chat)
            } else midTitle.text = string(R.string.share_send_to_chat)
            loadChatList()
        } else {
            midTitle.text = string(R.string.share_send_to_coterie)
            loadCoteries()
        }


        // Shows the spinner until the first cache emission, a coterie page, a view-model flag
        // change or one of the postDelayed fallbacks in the load methods hides it.
        loading(true, false)
        midTitle.setTextColor(color(R.color.colorTitleTextLevel1))
        appbar.setBackgroundColor(color(R.color.color_FFFFFF))

        // Rebuilds the whole list on every cache emission: it clears the adapter, then loads
        // either sorted conversations or an Empty placeholder.
        chatListViewModel.getCoterieCache().observe(this, Observer { allConversationMap ->
            if (!inChatMode) return@Observer
            adapter.removeAllData()
            if (allConversationMap.isEmpty()) {
                adapter.loadData(Empty(R.drawable.icon_empty_chat, toolbar.context.string(R.string.empty_chat)))
            } else {
                // Takes the circle from the first non-null payload in this order; with only text
                // or images every term is null. For example, with only shareVote set, its
                // circleIdentifier is used.
                var identifier = shareChat?.circleIdentifier
                    ?: sharedPunch?.identifier
                    ?: shareVip?.circle?.identifier
                    ?: shareTopic?.circle?.identifier
                    ?: shareVote?.circleIdentifier
                    ?: shareLive?.circleIdentifier
                    ?: shareCourse?.identifier
                    ?: shareGoods?.circleIdentifier
                // nothing shared names a circle: use the fixed fallback identifier
                if (isFeatureEnabled() && identifier.isNullOrEmpty()) {
                    identifier = "sBAKAgj"
                }
                // With an identifier, only that circle's conversations are listed; a circle
                // missing from the map shows the empty placeholder.
                if (identifier != null) {
                    val conversations = allConversationMap[identifier]?.conversations
                    if (conversations != null) {
                        val arrayList = ArrayList<ViewConversation>()
                        arrayList.addAll(conversations)
                        // sortBy is stable, so sorting by timestamp and then by top leaves the
                        // list grouped by top, with ascending timestamps inside each group; two
                        // rows with equal top keep their timestamp order.
                        if (arrayList.size > 1) arrayList.sortBy {
                            it.timestamp
                        }
                        if (arrayList.size > 1) {
                            arrayList.sortBy { it.top }
                        }
                        adapter.loadData(arrayList)
                    } else {
                        adapter.loadData(
                            Empty(
                                R.drawable.icon_empty_chat,
                                toolbar.context.string(R.string.empty_chat)
                            )
                        )
                    }
                } else {
                    // With no identifier, conversations of every circle are merged. Each entry's
                    // conversations must be non-null or the !! throws. The sorts run after every
                    // circle is added, so the last pass orders the full list.
                    val arrayList = ArrayList<ViewConversation>()
                    allConversationMap.values.forEach {
                        arrayList.addAll(it.conversations!!)
                        if (arrayList.size > 1) arrayList.sortBy {
                            it.timestamp
                        }
                        if (arrayList.size > 1) {
                            arrayList.sortBy { it.top }
                        }
                    }
                    if (arrayList.isEmpty()) {
                        adapter.loadData(Empty(R.drawable.icon_empty_chat, toolbar.context.string(R.string.empty_chat)))
                    } else {
                        adapter.loadData(arrayList)
                    }
                }
            }
            // Hides the spinner after each emission, including empty results.
            loading(false)
        })
        imChatViewModel.apply {
            // Either flag changing hides the spinner, whatever the new value, which ends the
            // loading shown by a share method once the view model reacts.
            isRefreshing.observe(this@ShareToXActivity, Observer {
                loading(false)
            })
            this.isReadOnly.observe(this@ShareToXActivity, Observer {
                loading(false)
            })
            // Each currentConversationId value is shown directly as a toast.
            this.currentConversationId.observe(this@ShareToXActivity, Observer {
                this@ShareToXActivity.showToast(it)
            })
        }

    }

    /**
     * Only the result of the chat screen started by openChat is handled; an OK result is passed
     * back to this activity's caller and this screen closes too.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCodes.Codes.imChatRequestCode() && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Retry applies only to the coterie list; it marks a page load in progress and requests the
     * current pageIndex again.
     */
    override fun onRetryClick() {
        if (toChat) return
        isLoadingPage = true
        loadCoteries()
    }

    private fun openEditor(coterie: Coterie) {
        // Null text becomes an empty string and null image or file lists become empty lists, so
        // the editor always gets non-null values.
        NewEditorActivity.open(
            this, coterie, loadImages ?: arrayListOf(), loadFiles ?: arrayListOf(),
            loadText ?: ""
        )
    }


    /**
     * Used when no share payload is set: the tapped conversation and the raw text and images go to
     * ImChatActivity, which does the sending.
     */
    private fun openChat(i1: Int) {
        val model = adapter.list[i1] as ViewConversation
        // Started for a result so onActivityResult can close this picker when the chat screen
        // reports success.
        startActivityForResult(Intent(this, ImChatActivity::class.java).apply {
            this.putExtra(KeyConstants.keys.isFromShare(), true)
            this.putExtra(KeyConstants.keys.isText(), isText)
            this.putExtra(KeyConstants.keys.loadText(), loadText)
            // The images extra is added only when present, so the chat screen sees the extra as
            // absent instead of null.
            if (loadImages != null)
                this.putExtra(KeyConstants.keys.loadImages(), loadImages)
            this.putExtra(KeyConstants.keys.conversation(), model)
            this.putExtra(KeyConstants.keys.allowSearch(), false)
        }, RequestCodes.Codes.imChatRequestCode())
        overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)

    }

    /**
     * Unlike the other share methods, this one opens the confirm dialog without checking isMute.
     */
    private fun shareChatToIm(i1: Int) {
        val model = adapter.list[i1] as ViewConversation
        // One-to-one chats show the peer's displayName; any other type shows cName, which must be
        // non-null here or the !! throws.
        val title = if (model.type == NimTeamExt.TeamType.C2C.get()) {
            model.c2.displayName()
        } else {
            model.cName!!
        }

        AskDialog.create().apply {
            this.title = this@ShareToXActivity.string(R.string.s_share_ask_title)
            this.message = title

            this.sureClick {
                // The send runs 200 ms after the confirm tap, through a Handler on the thread that
                // runs sureClick.
                Handler().postDelayed({
                    loading(true, false)
                    imChatViewModel.apply {
                        // The current conversation must be set before sending, as the send call
                        // takes no conversation argument and the message goes to whatever
                        // currentConversation holds.
                        this.currentConversation.value = model
                        sendShareChatMessage(ImSharedChatMessage(CustomMessageType.sharedPublicGroupChat, shareChat))
                    }

                }, 200)
            }
        }.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    private fun shareTopicToIm(i1: Int) {
        val model = adapter.list[i1] as ViewConversation
        // A muted conversation is refused with a toast naming its identifier, and no dialog is
        // shown.
        if (model.isMute) {
            this@ShareToXActivity.showToast(
                string(R.string.im_close_chat).formatWithIdentifier(model.identifier)
            )
            return
        }
        val title = if (model.type == NimTeamExt.TeamType.C2C.get()) {
            model.c2.displayName()
        } else {
            model.cName!!
        }

        AskDialog.create().apply {
            this.title = this@ShareToXActivity.string(R.string.s_share_ask_title)
            this.message = title

            this.sureClick {
                Handler().postDelayed({
                    loading(true, false)
                    imChatViewModel.apply {
                        this.currentConversation.value = model
                        sendSharedTopicMessage(ImSharedTopicMessage(CustomMessageType.sharedTopic, shareTopic))
                    }

                }, 200)
            }
        }.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    private fun shareVoteToIm(i1: Int) {
        val model = adapter.list[i1] as ViewConversation
        if (model.isMute) {
            this@ShareToXActivity.showToast(
                string(R.string.im_close_chat).formatWithIdentifier(model.identifier)
            )
            return
        }
        val title = if (model.type == NimTeamExt.TeamType.C2C.get()) {
            model.c2.displayName()
        } else {
            model.cName!!
        }

        AskDialog.create().apply {
            this.title = this@ShareToXActivity.string(R.string.s_share_ask_title)
            this.message = title

            this.sureClick {
                Handler().postDelayed({
                    loading(true, false)
                    imChatViewModel.apply {
                        this.currentConversation.value = model
                        sendVoteMessage(ImVoteMessage(CustomMessageType.vote, shareVote))
                    }

                }, 200)
            }
        }.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    private fun shareLiveToIm(i1: Int) {
        val model = adapter.list[i1] as ViewConversation
        if (model.isMute) {
            this@ShareToXActivity.showToast(
                string(R.string.im_close_chat).formatWithIdentifier(model.identifier)
            )
            return
        }
        val title = if (model.type == NimTeamExt.TeamType.C2C.get()) {
            model.c2.displayName()
        } else {
            model.cName!!
        }

        AskDialog.create().apply {
            this.title = this@ShareToXActivity.string(R.string.s_share_ask_title)
            this.message = title

            this.sureClick {
                Handler().postDelayed({
                    loading(true, false)
                    imChatViewModel.apply {
                        this.currentConversation.value = model
                        sendLiveMessage(ImLiveMessage(CustomMessageType.live, shareLive))
                    }

                }, 200)
            }
        }.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    private fun shareCourseToIm(i1: Int) {
        val model = adapter.list[i1] as ViewConversation
        if (model.isMute) {
            this@ShareToXActivity.showToast(
                string(R.string.im_close_chat).formatWithIdentifier(model.identifier)
            )
            return
        }
        val title = if (model.type == NimTeamExt.TeamType.C2C.get()) {
            model.c2.displayName()
        } else {
            model.cName!!
        }

        AskDialog.create().apply {
            this.title = this@ShareToXActivity.string(R.string.s_share_ask_title)
            this.message = title

            this.sureClick {
                Handler().postDelayed({
                    loading(true, false)
                    imChatViewModel.apply {
                        this.currentConversation.value = model
                        sendCourseMessage(ImCourseMessage(CustomMessageType.course, shareCourse))
                    }

                }, 200)
            }
        }.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    private fun shareGoodsToIm(i1: Int) {
        val model = adapter.list[i1] as ViewConversation
        if (model.isMute) {
            this@ShareToXActivity.showToast(
                string(R.string.im_close_chat).formatWithIdentifier(model.identifier)
            )
            return
        }
        val title = if (model.type == NimTeamExt.TeamType.C2C.get()) {
            model.c2.displayName()
        } else {
            model.cName!!
        }

        AskDialog.create().apply {
            this.title = this@ShareToXActivity.string(R.string.s_share_ask_title)
            this.message = title

            this.sureClick {
                Handler().postDelayed({
                    loading(true, false)
                    imChatViewModel.apply {
                        this.currentConversation.value = model
                        sendGoodsMessage(ImGoodsMessage(CustomMessageType.goods, shareGoods))
                    }

                }, 200)
            }
        }.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    private fun shareImageToIm(i1: Int) {
        val model = adapter.list[i1] as ViewConversation
        if (model.isMute) {
            this@ShareToXActivity.showToast(
                string(R.string.im_close_chat).formatWithIdentifier(model.identifier)
            )
            return
        }
        val title = if (model.type == NimTeamExt.TeamType.C2C.get()) {
            model.c2.displayName()
        } else {
            model.cName!!
        }

        AskDialog.create().apply {
            this.title = this@ShareToXActivity.string(R.string.s_share_ask_title)
            this.message = title

            this.sureClick {
                Handler().postDelayed({
                    loading(true, false)
                    imChatViewModel.apply {
                        // The message is built before currentConversation changes; the image is
                        // then sent through sendSharedTopicMessage, the same method shareTopicToIm
                        // uses.
                        val msg = ImSharedImageMessage(CustomMessageType.sharedImage, sharedPunch)
                        this.currentConversation.value = model
                        this.sendSharedTopicMessage(msg)
                    }
                }, 200)
            }
        }.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Follows the same mute check, dialog and delayed send as the other share methods, adding log
     * lines for the position and the card's circle.
     */
    private fun shareVipToIm(i1: Int) {
        "shareVipToIm position = $i1".logErrorDefaultTag()
        val model = adapter.list[i1] as ViewConversation
        if (model.isMute) {
            this@ShareToXActivity.showToast(
                string(R.string.im_close_chat).formatWithIdentifier(model.identifier)
            )
            return
        }
        val title = if (model.type == NimTeamExt.TeamType.C2C.get()) {
            model.c2.displayName()
        } else {
            model.cName!!
        }

        AskDialog.create().apply {
            this.title = this@ShareToXActivity.string(R.string.s_share_ask_title)
            this.message = title

            this.sureClick {
                Handler().postDelayed({
                    loading(true, false)
                    val msg = ImVipCardMessage(CustomMessageType.vipCard, shareVip)
                    "con.type = ${model.type} msg = ${msg.vipCard?.circle}".logErrorDefaultTag()
                    imChatViewModel.apply {
                        this.currentConversation.value = model
                        this.sendVipContentMessage(msg)
                    }
                }, 200)
            }
        }.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Shared by every conversation row; the first non-null payload in this order picks the send
     * method, and with none set the tap opens the chat screen instead.
     */
    private val itemClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, i1: Int) {
            when {
                shareChat != null -> shareChatToIm(i1)
                shareTopic != null -> shareTopicToIm(i1)
                shareVote != null -> shareVoteToIm(i1)
                shareLive != null -> shareLiveToIm(i1)
                shareCourse != null -> shareCourseToIm(i1)
                shareGoods != null -> shareGoodsToIm(i1)
                sharedPunch != null -> shareImageToIm(i1)
                shareVip != null -> shareVipToIm(i1)
                else -> openChat(i1)
            }
        }

    }

    /**
     * Overridden so every exit gets the same slide-out animation, whether from the back icon or
     * after a successful share.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    private fun loadChatList() {
        // Refreshes only when logged in and no refresh is already running; a null loading state
        // counts as not loading. Results arrive through the cache observer in onCreate.
        if (ImSession.isLoggedIn() && chatListViewModel.getLoadingState().value != true) {
            chatListViewModel.refreshCache()
        }

        // Hides the spinner after 15 seconds even if the cache never emits.
        toolbar.postDelayed({
            loading(false)
        }, 15000L)
    }

    /**
     * Requests the page at pageIndex; the callback hides the spinner, appends the unblocked spaces
     * and clears isLoadingPage.
     */
    private fun loadCoteries() {
        userViewModel.loadSpaces(page = pageIndex.toString()) {
            loading(false)
            // Blocked spaces are dropped from the list.
            adapter.loadData(it.spaces.filter { !it.blocked })
            // The page advances based on the unfiltered spaces, so a page where every space is
            // blocked still moves pageIndex forward, while an empty page keeps it and the same
            // page is requested next time.
            if (it.spaces.isNotEmpty()) pageIndex++
            isLoadingPage = false
        }
        // Hides the spinner after 5 seconds even if the request never calls back.
        toolbar.postDelayed({
            loading(false)
        }, 5000L)
    }


    /**
     * Delivered on the main thread; every login-status event in chat mode triggers a fresh cache
     * load, without the login and in-progress checks that loadChatList makes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nimLoginEvent(event: LoginStatusParams) {
        if (!inChatMode) return
        Log.d("MyEventBus", javaClass.name + " NImLoginEvent " + event)
        chatListViewModel.refreshCache()
    }

    companion object {
        /**
         * Returns the companion itself, so callers can write launcher.launch as well as launch.
         */
        val launcher: Companion get() = this

        fun launch(
            activity: Activity,
            toChat: Boolean,
            sharedTopic: SharedTopic? = null,
            sharedImage: SharedImage? = null,
            shareChat: IMSharedChat? = null,
            shareVip: VipCardMessage? = null,
            shareVote: VoteMessage? = null,
            shareLive: LiveMessage? = null,
            shareCourse: CourseMessage? = null,
            shareGoods: GoodsMessage? = null
        ) {
            // The caller must be an AppCompatActivity or the cast throws; when the login redirect
            // happens, nothing is launched.
            if ((activity as AppCompatActivity).redirectToLoginIfNeeded()) return
            // Started without a result request; each payload is put under its own key, and null
            // ones are read back as null by the lazy fields.
            activity.startActivity(Intent(activity, ShareToXActivity::class.java).apply {
                this.putExtra(KeyConstants.keys.toChat(), toChat)
                this.putExtra(KeyConstants.keys.sharedImage(), sharedImage)
                this.putExtra(KeyConstants.keys.shareTopic(), sharedTopic)
                this.putExtra(KeyConstants.keys.shareChat(), shareChat)
                this.putExtra(KeyConstants.keys.shareVip(), shareVip)
                this.putExtra(KeyConstants.keys.shareVote(), shareVote)
                this.putExtra(KeyConstants.keys.shareLive(), shareLive)
                this.putExtra(KeyConstants.keys.shareCourse(), shareCourse)
                this.putExtra(KeyConstants.keys.shareGoods(), shareGoods)
            })
            activity.overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_bottom_to_top)
        }
    }
}
