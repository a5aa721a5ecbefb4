/*
 * Shows one comment, its tips and a paged list of its replies, and opens a reply dialog when the
 * user has permission. onCreate reads the comment, the identifier, an optional reply and the
 * notify flag from the intent. It then subscribes to the cached coterie, prepares the list and
 * fetches the comment detail. Either outcome of that fetch binds the header, sets up the input bar
 * and starts observing permissions. Binding the header ends in loadReplies, which pages replies
 * using the last loaded reply id as cursor, while taps go through PermissionsViewModel to
 * handlePermission and CommentReplyEvent posts keep tips and replies current.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache as SingleCoterie
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.extension.shapeBg as bg
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.ellipsize
import com.renrorel.german.extension.TimeFormatUtils.formatTimeAgoFromDouble as formatTimeStr
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.like
import com.renrorel.german.extension.color as resColor
import com.renrorel.german.extension.string as resString
import com.renrorel.german.extension.setVipNickName as showVipText
import com.renrorel.german.extension.one as toOneImageSize
import com.renrorel.german.extension.htmlToPlainText as toPlainText
import com.renrorel.german.extension.unLike
import com.renrorel.german.model.TitleColor as CommentMore
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.Coterie
import com.renrorel.german.network.autoDispose
import com.renrorel.german.network.viewmodel.CommentViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.common.RichTextConverter.buildRichText
import com.renrorel.german.ui.home.config.vo.findRankingColor as currentRankColor
import com.renrorel.german.ui.home.config.vo.formatIncome as formatTipText
import com.renrorel.german.ui.home.coterie.CommentReplyEvent
import com.renrorel.german.ui.home.coterie.ReplyAndCommentOperation
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.QuickComViewModel
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.Param
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.utils.hideSoftInput
import com.renrorel.german.utils.showToast as toast
import com.renrorel.german.widget.CopyPopupWindow
import com.renrorel.german.widget.StatusBarHelper
import com.renrorel.german.widget.card.CommentViewHolder
import com.renrorel.german.widget.card.ExpandTextViewHolder
import com.renrorel.german.widget.card.TipGridHolder
import com.renrorel.german.widget.dialog.QuickCommentDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.widget.glide.GlideOptions
import com.werb.glideman.AvatarTransformation
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_comment_detail.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.properties.Delegates
import com.renrorel.german.widget.showText
import com.renrorel.german.widget.setNumber
import com.renrorel.german.widget.scrollUp
import com.renrorel.german.widget.updateNumber
import com.renrorel.german.widget.scrollDown
import com.renrorel.german.widget.revertNumber
import com.renrorel.german.widget.loading.setLiked
import com.renrorel.german.widget.loading.setState
import com.renrorel.german.widget.loading.playLike
import com.renrorel.german.widget.loading.playAnim
import com.renrorel.german.model.user
import com.renrorel.german.model.created_at
import com.renrorel.german.model.tip_count
import com.renrorel.german.model.tip_outcome
import com.renrorel.german.widget.glide.url
import com.renrorel.german.widget.glide.addTransformation
import com.renrorel.german.widget.glide.placeHolder
import com.renrorel.german.widget.glide.showTo

class CommentDetailActivity : AppBaseActivity(), CoroutineScope {
    /**
     * Filled by the SingleCoterie subscription in onCreate; setupViews, loadReplies, deleteReply
     * and the like requests are skipped while it is null.
     */
    internal var coterie: Coterie? = null
    var comment: CommentReply? = null
    /**
     * Paging cursor for loadReplies: starts as the id of the intent's reply and becomes the id of
     * the last reply in each loaded page, or null after an empty page.
     */
    var replyIdentifier: String? = null
    /**
     * Reply chosen as the target of the next reply; handlePermission reads its user and then
     * clears it.
     */
    var reply: CommentReply? = null
    var fromNotify: Boolean = false
    /**
     * True unless opened with the notify flag; decides whether returnTopic just finishes or opens
     * CoterieDetailActivity.
     */
    private var finishOnReturn: Boolean = false
    /**
     * Trailing more item appended after a page that reports more replies. It is created only for
     * notification launches whose coterie has a theme color, so other launches never show it.
     */
    var moreItem: CommentMore? = null
    private var contentView: View? = null
    private val job = SupervisorJob()
    /**
     * Coterie identifier, empty until onCreate reads it from the intent; the observer callback
     * does nothing.
     */
    var identifier: String by Delegates.observable("") { _, _, _ -> }

    /**
     * Coroutines of this scope run on the main thread under a SupervisorJob, so one failing child
     * does not cancel the others; onDestroy cancels the job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
    val commentAdapter = MoreAdapter()
    /**
     * True until the first page of replies arrives; that page clears the adapter before its
     * replies are added.
     */
    var autoLoad: Boolean = true

    private var resumeCode: CoterieDetailActivity.ResumeCode = CoterieDetailActivity.ResumeCode.INIT

    internal val pop by lazy { CopyPopupWindow(this) }
    private val quickComViewModel by lazy { ViewModelProviders.of(this).get(QuickComViewModel::class.java) }
    val permissionsViewModel by lazy { ViewModelProviders.of(this).get(PermissionsViewModel::class.java) }
    private val commentViewModel by lazy {
        ViewModelProviders.of(
                this,
                CommentViewModel.ViewModelFactory()
        )[CommentViewModel::class.java]
    }

    /**
     * Tapping the more item removes it and loads the page after replyIdentifier; loadReplies
     * appends it again when the server reports more.
     */
    private val commentMoreBinder = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            commentAdapter.removeData(position)
            loadReplies()
        }
    }

    // 回复评论点击
    private val commentBinder = object : MoreClickListener() {
        // Clicks whose view carries no CommentReply tag are ignored.
        override fun onItemClick(view: View, position: Int) {
            val replyComment = view.tag as? CommentReply ?: return
            when (view.id) {
                // The request follows the tagged reply's current liked flag: true sends a like,
                // false sends an unlike.
                R.id.likeAnimLayout -> if (replyComment.liked) likeReply(replyComment) else unlikeReply(replyComment)
                R.id.delete -> deleteReply(replyComment)
                else -> {
                    // Stores the tapped reply as the target before asking for permission, because
                    // the answer arrives later through the permissionLive observer.
                    reply = replyComment
                    permissionsViewModel.requestPermission(identifier, comment?.topic?.partition_id)
                }
            }
        }
    }

    /**
     * Everything after the toolbar runs only if coterie is already set at this point; otherwise
     * the adapter is neither registered nor attached.
     */
    private fun setupViews() {
        findViewById<Toolbar>(R.id.toolbar).navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        coterie?.let { coterieValue ->
            coterieValue.theme_color?.let { themeColor ->
                findViewById<SwipeRefreshLayout>(R.id.refresh).setColorSchemeColors(themeColor.color())
                // Only notification launches get the more item and the link that opens the coterie
                // home.
                if (fromNotify) {
                    moreItem = CommentMore(resString(R.string.open_more_comment), themeColor.color())
                    findViewById<EmojiAppCompatTextView>(R.id.midDesc).text = resString(R.string.enter_space)
                    findViewById<EmojiAppCompatTextView>(R.id.midDesc).setOnClickListener {
                        NewHomeActivity.startWithCoterie(
                                this,
                                coterie!!,
                                fromNotify,
                        )
                    }
                }
            }

            findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(loadMoreListener)
            // Returning isRefreshing consumes touches on the list while the refresh indicator is
            // showing.
            findViewById<RecyclerView>(R.id.recyclerView).setOnTouchListener { view, motionEvent ->
                return@setOnTouchListener findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing
            }


            // The map captures the identifier held right now, so onCreate must set identifier
            // before calling setupViews.
            commentAdapter.register(
                    RegisterItem(R.layout.layout_comment_item, CommentViewHolder::class.java,
                            ReplyClickListener(this),
                            mapOf("identifier" to identifier))
            )
            commentAdapter.register(
                    RegisterItem(
                            R.layout.layout_comment_more,
                            ExpandTextViewHolder::class.java,
                            commentMoreBinder
                    )
            )
            commentAdapter.attachTo(findViewById(R.id.recyclerView))
        }
    }

    /**
     * A negative dy means the list moved toward its top; the soft keyboard is hidden then.
     */
    override fun onScrolledBy(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy < 0) {
            hideSoftInput()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_detail)
        StatusBarHelper.setStyle(this)

        identifier = intent.getStringExtra(Param.IDENTIFIER)
        comment = intent.getSerializableExtra("comment") as? CommentReply
        // The reply extra is optional; its id becomes the first cursor passed to loadReplies.
        reply = intent.getSerializableExtra("reply") as? CommentReply
        replyIdentifier = reply?.id
        fromNotify = intent.getBooleanExtra("notify", false)
        finishOnReturn = !fromNotify
        // Each emission carrying a space replaces coterie, while null or space-less emissions keep
        // the previous value; autoDispose ties the subscription to this activity.
        SingleCoterie.observeCoterie(identifier)
                .subscribe {
                    coterie = it?.space ?: return@subscribe
                }.autoDispose(this)

        findViewById<EmojiAppCompatTextView>(R.id.midTitle).text = resString(R.string.comment_detail)
        setupViews()
        contentView = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

        // The fetched detail replaces comment but keeps the passed comment's topic, which
        // returnTopic and permission requests read. On failure the passed comment is bound
        // instead, so both paths set up the same views.
        comment?.also { commentValue ->
            commentViewModel.loadCommentDetail(identifier, commentValue.id, { detail ->
                comment = detail.also { it.topic = commentValue.topic }
                bindCommentView(detail)
                setupInputBarView()
                observePermissionsLive()
            }, {
                bindCommentView(commentValue)
                setupInputBarView()
                observePermissionsLive()
            })
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh).isEnabled = false
    }

    /**
     * Fills the header for the given comment and then calls loadReplies, so every call also
     * fetches a reply page.
     */
    internal fun bindCommentView(comment: CommentReply) {
        likeScrollText.setTextSize(12.0f)
        likeAnimLayout.useSmallIcons()
        //隐藏删除按钮
        delete.visibility = View.GONE
        comment.user?.let {
            it.role?.let { role ->
                role.bindRoleBadge(badge, 38)
            }
        }
        // The return button and the comment text appear only when the coterie has a theme color,
        // which also tints the rich text.
        coterie?.theme_color?.let { themeColor ->
            val color = themeColor.color()
            //返回评论按钮
            returnTopic.setTextColor(color)
            returnTopic.visibility = View.VISIBLE

            returnTopic.setOnClickListener {
                if (finishOnReturn) {
                    finish()
                } else {
                    // Reached only from notification launches; opens the topic page and needs
                    // comment.topic to be non-null.
                    CoterieDetailActivity.launch(this, identifier, comment.topic!!.id, from = "from_notify")
                }
            }

            // 文版内容显示
            val urlText = ImageUrlUtils.trimLeadingNewlineAndChar(comment.content, "\n")
            // Blankness is judged on the HTML converted to plain text, so content holding only
            // markup hides the whole block.
            if (comment.content?.toPlainText().isNullOrBlank()) {
                contentLayout.visibility = View.GONE
            } else {
                contentLayout.visibility = View.VISIBLE
                val richText = buildRichText(identifier, urlText, color)
                content.text = richText
                // A long press opens the copy popup with the same rich text shown in content.
                contentLayout.setOnLongClickListener { view ->
                    pop.show(content, identifier, richText)
                    true
                }
            }
        }
        parentLayout.setBackgroundColor(resColor(R.color.colorWindowBg))
        bottom_line.visibility = View.INVISIBLE

        // 点赞处理
        setLikeState(comment.liked, comment.likes_count, false)

        // ellipsize gets 10 for VIP users and 11 otherwise; a missing user or nickname shows an
        // empty name.
        user_name.showVipText(comment.user?.is_vip == true, comment.user?.let { it.nickname?.let { nickname -> nickname.ellipsize(if (comment.user?.is_vip == true) 10 else 11) ?: "" } ?: "" } ?: "", identifier)
        if (comment.user?.is_vip == true) user_name.setTextColor(resColor(R.color.colorAccent)) else user_name.setTextColor(resColor(R.color.colorTitleTextLevel2))

        //Tips列表
        bindTips(comment)

        // 用户信息
        GlideLoader.load(avatar).url(comment.user?.avatar?.url.toString() + ImageUrlUtils.ossResizeSuffixForView(avatar))
                .addTransformation(AvatarTransformation())
                .placeHolder(R.drawable.svg_select_user_head_img_default_img)
                .showTo(avatar)
        // 评论时间
        post_date.text = formatTimeStr(comment.created_at)

        // 图片处理
        comment.attachments?.images?.get("0")?.let { attachmentImage ->
            imageLayout.visibility = View.VISIBLE
            // Only the image under key "0" is shown. The frame is sized before loading, and the
            // OSS resize suffix is computed from that width and the original dimensions.
            val imageSize = attachmentImage.toOneImageSize()
            imageLayout.layoutParams.width = imageSize.width
            imageLayout.layoutParams.height = imageSize.height
            Glide.with(image)
                    .load(attachmentImage.url + ImageUrlUtils.ossResizeSuffixCapped(imageSize.width, attachmentImage.width, attachmentImage.height))
                    .apply(GlideOptions.simpleOptions)
                    .into(image)
            // The GIF badge depends on the file extension, lower-cased with the root locale so the
            // device language cannot change the comparison.
            if (attachmentImage.url.toLowerCase(Locale.ROOT).endsWith(".gif"))
                gif.visibility = View.VISIBLE
            else
                gif.visibility = View.GONE
            imageLayout.setOnClickListener {
                PhotoPreviewActivity.start(this, arrayListOf(PhotoPreViewBean(attachmentImage.url, attachmentImage.original_pic, attachmentImage.filesize)), attachmentImage.url)
            }
        } ?: run {
            imageLayout.visibility = View.GONE
        }

        //点赞
        likeAnimLayout.setOnClickListener {
            // Toggles from the captured comment's liked flag.
            if (comment.liked) unlikeCommentLocal(comment) else likeCommentLocal(comment)
        }

        //用户头像点击
        avatar.setOnClickListener {
            // Expired members get a toast instead of the profile; if no coterie is cached the
            // profile opens.
            comment.user?.let { user ->
                SingleCoterie.getCoterie(identifier)?.let {
                    val me = it.me
                    if (me != null && me.expired) {
                        toast(resString(R.string.not_pay_watch_limit))
                        return@setOnClickListener
                    }
                }
                ProfileActivity.launch(this, identifier, user)
            }
        }

        loadReplies()
    }

    /**
     * The tip section and the author's rank badge both require the cached coterie to allow tips.
     */
    private fun bindTips(comment: CommentReply) {
        val tipsOb = comment.tips
        val coterieResponse = SingleCoterie.getCoterie(identifier)
        if (coterieResponse != null && coterieResponse.tip_allowed) {
            // With tips allowed but a null or empty list the section is hidden; otherwise the grid
            // shows the tips and the text combines the tip count with the formatted income.
            if (!tipsOb.isNullOrEmpty()) {
                tipsBG.visibility = View.VISIBLE
                tipText.visibility = View.VISIBLE
                tipsBG.bg(dp2pxFloat(6.0f), resColor(R.color.colorWindowGreyBg))
                TipGridHolder(tipRecycler).bindData(tipsOb)
                tipText.text = String.format(resString(R.string.topic_tip_text), comment.tip_count, formatTipText(comment.tip_outcome))
                tipsBG.setOnClickListener {
                    TipsListActivity.launch(this, identifier, commentId = comment.id, tipCount = comment.tip_count)
                }
            } else {
                tipsBG.visibility = View.GONE
            }
        } else {
            tipsBG.visibility = View.GONE
        }

        // A second, independent check for the author badge; when tips are not allowed this block
        // leaves userTuoTaLL as it was.
        val tipResponse = SingleCoterie.getCoterie(identifier)
        if (tipResponse != null && tipResponse.tip_allowed) {
            val user = comment.user
            if (user != null) {
                // The badge appears only for a positive total; zero or less hides it.
                if (user.total_tip_outcome > 0) {
                    // A rank color found for the total sets the badge image and colors; without
                    // one the badge still shows the formatted total.
                    currentRankColor(user.total_tip_outcome)?.let { rankColor ->
                        GlideLoader.load(tuoTaAvatar).url(rankColor.image).addTransformation(AvatarTransformation()).placeHolder(R.drawable.svg_select_user_head_img_default_img).showTo(tuoTaAvatar)
                        tuoTaTotal.setTextColor(Color.parseColor(rankColor.text_color))
                        userTuoTaLL.bg(dp2pxFloat(7.0f), Color.parseColor(rankColor.bg_color))
                    }
                    tuoTaTotal.text = formatTipText(user.total_tip_outcome)

                    userTuoTaLL.visibility = View.VISIBLE
                } else {
                    userTuoTaLL.visibility = View.GONE
                }
            } else {
                userTuoTaLL.visibility = View.GONE
            }
        }
    }

    //输入框显示
    internal fun setupInputBarView() {
        // The bar is drawn for display only: its actions are hidden and the input is disabled, so
        // taps are handled by commentClick.
        dialogCommentRoot.background = ColorDrawable(resColor(R.color.colorWindowGreyBg))
        viewInputBg.background = createGradientDrawable(dp2pxFloat(8.0f), resColor(R.color.colorWindowBg))
        dialogCommentRoot.visibility = View.VISIBLE
        //设置不可用input
        goSend.visibility = View.GONE
        goEmoji.visibility = View.GONE
        goPic.visibility = View.GONE
        goAt.visibility = View.GONE
        goToTa.visibility = View.GONE
        emoji.visibility = View.GONE
        etComInput.isEnabled = false

        // Uses the permission already held by permissionLive when there is one; otherwise it
        // requests it, and the answer arrives through observePermissionsLive.
        commentClick.setOnClickListener {
            permissionsViewModel.permissionLive.value?.run {
                handlePermission(this)
            } ?: kotlin.run {
                permissionsViewModel.requestPermission(identifier, comment?.topic?.partition_id)
            }
        }

        // The hint names the comment author, or nothing when unknown, followed by a colon.
        etComInput.hint = String.format(resString(R.string.replay_who), comment?.user?.nickname ?: "") + ":"
        // Mirrors the quick-comment view model's text into the disabled field.
        quickComViewModel.inputText.observe(this, Observer {
            it?.let { text2 ->
                etComInput.setText(text2)
            }
        })
        // A null file or an empty path hides the thumbnail and its delete icon; a path is loaded
        // as a file URI.
        quickComViewModel.pickedImage.observe(this, Observer { file ->
            file?.let {
                if (it.filePath.isNullOrEmpty()) {
                    ivDeleteComPic.visibility = View.GONE
                    ivComLocalPic.visibility = View.GONE
                } else {
                    ivDeleteComPic.visibility = View.VISIBLE
                    ivComLocalPic.visibility = View.VISIBLE
                    Glide.with(ivComLocalPic)
                            .load(Uri.parse("file://${it.filePath}")).apply(GlideOptions.simpleOptions)
                            .into(ivComLocalPic)
                }
            } ?: kotlin.run {
                ivDeleteComPic.visibility = View.GONE
                ivComLocalPic.visibility = View.GONE
            }
        }
        )

    }

    /**
     * Null values are ignored, and each non-null permission goes to handlePermission; onCreate
     * calls this only after the comment detail request finishes.
     */
    internal fun observePermissionsLive() {
        permissionsViewModel.permissionLive.observe(this, Observer {
            it?.let { permission ->
                handlePermission(permission)
            }
        })
    }

    /**
     * When authorized, the stored reply's user becomes replyUser and reply is cleared, so the next
     * open targets the comment itself unless another reply is tapped; the dialog gets comment as
     * its reply.
     */
    internal fun handlePermission(it: GetPermissionByNameResponse?) {
        if (it != null && it.is_authorized) {
            val toUser = reply?.user
            //清楚临时reply评论
            reply = null
            val fragmentManager = supportFragmentManager
            val dialog = QuickCommentDialog.newInstance()
            dialog.coterieId = identifier
            dialog.topic = comment?.topic
            dialog.reply = comment
            dialog.replyUser = toUser
            dialog.show(fragmentManager, "dialog")
            return
        }
        // An unauthorized response shows its own dialog; null does nothing.
        if (it != null) {
            it.showNoPermissionDialog(supportFragmentManager)
        }
    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Draws the like button and counter. With 0 likes the like label shows in grey; with 7 likes
     * it shows 7 in the theme color when liked and in grey otherwise. With animation, a like plays
     * the heart before rolling the count, while an unlike resets at once.
     */
    private fun setLikeState(pressed: Boolean, likesCount: Int, withAnim: Boolean) {
        // Falls back to grey when the coterie or its theme color is missing.
        val color = coterie?.theme_color?.color() ?: resColor(R.color.color_C3C3C3)
        if (!withAnim) {
            likeAnimLayout.setState(pressed, color)
            if (likesCount == 0) {
                likeScrollText.setNumber(resString(R.string.like), resColor(R.color.color_C3C3C3), pressed)
            } else {
                if (pressed) {
                    likeScrollText.setNumber(likesCount.toString(), color, pressed)
                } else {
                    likeScrollText.setNumber(likesCount.toString(), resColor(R.color.color_C3C3C3), pressed)
                }
            }
        } else {
            if (pressed) {

                // The number only rolls after the heart animation finishes, and only if it
                // shows the unliked state.
                likeAnimLayout.playAnim(color, 0.55f) {
                    // 动画执行结束的回调
                    if (likeScrollText.liked == false) {
                        likeScrollText.updateNumber(likesCount.toString(), color)
                    }
                }
            } else {
                likeAnimLayout.setState(false, color)

                likeScrollText.revertNumber(if (likesCount == 0) resString(R.string.like) else likesCount.toString(), resColor(R.color.color_C3C3C3)
                )
            }
        }


        // Clears the flag on the activity's comment field, so later toggles skip the animation
        // until something sets it again.
        comment?.showLikeAnim = false

    }

    /**
     * The UI and the event go out before the request, whose callback does nothing; the count shown
     * is read from comment after like().
     */
    private fun likeCommentLocal(comment: CommentReply) {
        val commentReply = comment.like()
        setLikeState(commentReply.liked, comment.likes_count, comment.showLikeAnim)
        EventBus.getDefault().post(CommentReplyEvent(commentReply, ReplyAndCommentOperation.LIKE_COMMENT))
        coterie?.identifier?.let { topicIdentifier ->
            commentViewModel.likeComment(true, topicIdentifier, comment.id) {}
        }
    }

    /**
     * Same as likeCommentLocal but with unLike() and an unlike request.
     */
    private fun unlikeCommentLocal(comment: CommentReply) {
        val commentReply = comment.unLike()
        setLikeState(commentReply.liked, comment.likes_count, comment.showLikeAnim)
        EventBus.getDefault().post(CommentReplyEvent(commentReply, ReplyAndCommentOperation.UN_LIKE_COMMENT))
        coterie?.identifier?.let { topicIdentifier ->
            commentViewModel.likeComment(false, topicIdentifier, comment.id) {}
        }
    }

    /**
     * Needs both a coterie and a comment id, otherwise it does nothing. Example: the first page
     * returns r1..r20 with more true; autoLoad clears the adapter, r1..r20 are added, the cursor
     * becomes r20 and the more item is appended if it exists, so tapping it loads after r20.
     */
    internal fun loadReplies() {
        coterie?.identifier?.let { coterieIdentifier ->
            comment?.id?.let { commentIdentifier ->
                commentViewModel.loadReplies(coterieIdentifier, commentIdentifier, replyIdentifier, fromNotify, {},
                        { response -> val replies = response.replies
                            if (autoLoad) {
                                autoLoad = false
                                commentAdapter.removeAllData()
                            }
                            commentAdapter.loadData(replies)
                            // An empty page sets the cursor back to null.
                            replyIdentifier = replies.lastOrNull()?.id
                            val hasMore = response.meta.more
                            moreItem?.let { if (hasMore) commentAdapter.loadData(it) }
                        },
                        { showLoading(false) })
            }
        }

    }

    /**
     * Only the request is sent; the list is not redrawn here.
     */
    internal fun likeReply(comment: CommentReply) {
        coterie?.identifier?.let { topicIdentifier ->
            commentViewModel.likeReply(true, topicIdentifier, comment.id) {}
        }
    }

    internal fun unlikeReply(comment: CommentReply) {
        coterie?.identifier?.let { topicIdentifier ->
            commentViewModel.likeReply(false, topicIdentifier, comment.id) {}
        }

    }

    /**
     * The reply is removed from the adapter inside the deleteReply callback.
     */
    internal fun deleteReply(reply: CommentReply) {
        coterie?.identifier?.let { identifier ->
            commentViewModel.deleteReply(identifier, reply.id) {
                commentAdapter.removeData(reply)
            }
        }

    }


    /**
     * Only ADD_REPLY is handled; other operations are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun replyAndCommentEvent(replyAndCommentEvent: CommentReplyEvent) {
        Log.d("MyEventBus", "${javaClass.name} ReplyAndCommentEvent $replyAndCommentEvent")
        when (replyAndCommentEvent.operation) {
            ReplyAndCommentOperation.ADD_REPLY -> {
                if (!isPageDestroyed()) {
                    val outcome = replyAndCommentEvent.outcome

                    val me = SingleCoterie.getCoterie(identifier)?.me
                    // A positive outcome rebinds the tip section from the event's comment and adds
                    // the outcome to every listed reply by the current user. Example: with outcome
                    // 5, two own replies at 10 become 15 each.
                    if (outcome > 0) {
                        bindTips(replyAndCommentEvent.comment)
                        val replies = commentAdapter.list.filter { it is CommentReply && it.user?.id == me?.id }
                        if (replies.size > 0) {
                            replies.forEach {
                                (it as? CommentReply)?.user?.let { user ->
                                    user.total_tip_outcome = user.total_tip_outcome + replyAndCommentEvent.outcome
                                }
                            }
                            commentAdapter.notifyDataSetChanged()
                        } else {
                            // With none of the user's replies listed, only the event comment's row
                            // is refreshed.
                            val position: Int = commentAdapter.list.indexOf(replyAndCommentEvent.comment)
                            commentAdapter.notifyItemChanged(position, replyAndCommentEvent.comment)
                        }
                    } else {
                        val position: Int = commentAdapter.list.indexOf(replyAndCommentEvent.comment)
                        commentAdapter.notifyItemChanged(position, replyAndCommentEvent.comment)
                    }
                    // The new reply is appended at the end, with its author's total raised by the
                    // outcome.
                    replyAndCommentEvent.reply?.let {
                        if (isPageDestroyed()) return@let
                        it.user?.let { user ->
                            user.total_tip_outcome = user.total_tip_outcome + replyAndCommentEvent.outcome
                        }
                        commentAdapter.loadData(it)
                    }
                }


            }
            else -> {
            }
        }
    }

    /**
     * Every finish, including the toolbar back button, plays the slide-out animation.
     */
    override fun finish() {
        super.finish()
        this.overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    override fun onRetryClick() {
        showLoading(true)
        loadReplies()
    }

    companion object {
        /**
         * A null isFromNotify is stored as a null extra, which getBooleanExtra in onCreate reads
         * as false.
         */
        fun launch(activity: Activity, comment: CommentReply, identifier: String, reply: CommentReply? = null, isFromNotify: Boolean? = null) {
            val intent = Intent(activity, CommentDetailActivity::class.java).apply {
                putExtra("comment", comment)
                putExtra(Param.IDENTIFIER, identifier)
                putExtra("reply", reply)
                putExtra("notify", isFromNotify)
            }
            activity.startActivity(intent)
            // This enter animation pairs with the exit animation in finish.
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }


}
