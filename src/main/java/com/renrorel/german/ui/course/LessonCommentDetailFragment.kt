/*
 * Shows one lesson comment with its replies below it. After the view is built, the fragment
 * fetches the comment by the navigation ids, binds it into the header views, then pages the
 * replies into a MoreAdapter, using the last reply's id as the cursor. The reply bar and taps on
 * reply rows open a QuickCommentDialog only when canReply is set. A delete tap asks for
 * confirmation and removes the row once the server call succeeds. EventBus events for a new
 * comment or reply clear the list and reload it, and identifier, copied from the arguments in
 * onCreateView, keys every cache and view-model call.
 */
package com.renrorel.german.ui.course

import com.renrorel.german.R.id as ViewIds
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.one as toOneImageSize
import com.renrorel.german.extension.safeLast as lastSafe
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.setVipNickName as bindUserName
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.setViewEnabled
import com.renrorel.german.extension.htmlToPlainText as stripText
import com.renrorel.german.extension.truncate as truncateText
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.network.viewmodel.CommentViewModel
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.common.AtEditText
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.ui.course.model.AddCommendSuccessEvent
import com.renrorel.german.ui.course.model.LessonComment
import com.renrorel.german.ui.course.model.LessonCommentRequest
import com.renrorel.german.ui.course.viewModel.CourseLessonViewModel
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.utils.hideSoft as hideSoftInputFromFragment
import com.renrorel.german.widget.ClickTextView
import com.renrorel.german.widget.CopyPopupWindow
import com.renrorel.german.widget.TextExtraSpaceContainer2
import com.renrorel.german.widget.WidgetEmoji
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.QuickCommentDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.widget.glide.GlideOptions
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import org.greenrobot.eventbus.Subscribe
import com.werb.glideman.CircleTransformation

class LessonCommentDetailFragment : AppBaseFragment() {

        /**
         * Navigation arguments supply identifier, commentId, lessonId and canReply; canReply is
         * checked again at each click, not only when the bar is set up.
         */
        private val args by navArgs<LessonCommentDetailFragmentArgs>()

    /**
     * Copied from args in onCreateView; it keeps its initial value until then.
     */
    private var identifier: String = ""
        /**
         * Lazy, so the coterie lookup runs once, on first read; reading it before onCreateView
         * would cache the lookup made with the initial identifier.
         */
        private val coterie by lazy { SingleCoterieCache.instance.getCoterie(identifier)?.space }
        /**
         * Holds the reply rows; setupAppBar registers the view holder and attaches it to the
         * RecyclerView only when coterie is non-null.
         */
        private val adapter = MoreAdapter()
        private val lessonViewModel by lazy { ViewModelProvider(this).get(CourseLessonViewModel::class.java) }
        /**
         * Null until the fetch in onViewCreated succeeds; the reply-bar dialog is handed whatever
         * value it holds at click time.
         */
        private var currentComment: LessonComment? = null
        /**
         * Built on first long-press, because it needs a Context that exists only once the fragment
         * is attached.
         */
        private  val pop by lazy { CopyPopupWindow(requireContext()) }
        private val commentViewModel by lazy { ViewModelProviders.of(this, CommentViewModel.ViewModelFactory()).get(CommentViewModel::class.java) }

        override fun getRegisterType(): Register =
                Register.SS

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
                  // Set before inflating so every lazy field and every call in onViewCreated sees
                  // the real coterie id.
                  identifier = args.identifier
                  return inflater.inflate(R.layout.activity_comment_detail, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                super.onViewCreated(view, savedInstanceState)
                setupAppBar()
                // Pull-to-refresh is switched off; more replies arrive only through the scroll
                // listener, yet the spinner colour is still themed.
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh).isEnabled = false
                // Both setup steps run before the comment is fetched, so their views are ready
                // when bindComment fills them.
                setupInput()

                // load errors are ignored
                lessonViewModel.fetchComment(identifier, args.commentId)
                        .subscribe({comment: LessonComment ->
                                currentComment = comment
                                // The header is bound before replies load; if the fetch fails, the
                                // error handler does nothing, leaving the header unfilled and the
                                // reply list unloaded.
                                bindComment(comment)
                                loadCommentList()
                        }, { }).bindToFragmentLifecycle(this@LessonCommentDetailFragment)
        }


        private fun bindComment(comment: LessonComment) {
               // The layout is shared, so controls this screen does not use are hidden first.
               requireView().findViewById<AppCompatTextView>(ViewIds.delete).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(ViewIds.goToTa).visibility = View.GONE
                requireView().findViewById<EmojiAppCompatTextView>(ViewIds.returnTopic).visibility = View.GONE
                comment.memberInfo?.role?.let { it.bindRoleBadge(requireView().findViewById<AppCompatImageView>(ViewIds.badge), 38) }
                // Comment text is bound only when the coterie has a theme colour; without one,
                // contentLayout keeps its layout visibility and no long-press is set.
                coterie?.theme_color?.let { themeColor ->

                        val s = ImageUrlUtils.trimLeadingNewlineAndChar(comment.commentStr, "\n")
                        // Blankness is judged on the plain-text form, so a comment holding only
                        // markup and whitespace hides the text block.
                        val txt = comment.commentStr?.stripText()
                        if (txt.isNullOrBlank()) {
                              requireView().findViewById<TextExtraSpaceContainer2>(ViewIds.contentLayout).visibility = View.GONE
                        } else {
                                requireView().findViewById<TextExtraSpaceContainer2>(ViewIds.contentLayout).visibility = View.VISIBLE
                                // Rich text is built from the newline-trimmed source rather than
                                // the stripped text, so markup is kept for rendering.
                                val richString = RichTextConverter.buildRichText(identifier, s, themeColor.color())
                                requireView().findViewById<ClickTextView>(ViewIds.content).text = richString.trim()

                                // Long-press opens the copy popup anchored on the text view with
                                // the same rich string that is displayed.
                                requireView().findViewById<TextExtraSpaceContainer2>(ViewIds.contentLayout).setOnLongClickListener {
                                        pop.show(requireView().findViewById<ClickTextView>(ViewIds.content), identifier,richString)
                                        true
                                }
                        }
                }

                requireView().findViewById<LinearLayout>(ViewIds.parentLayout).setBackgroundColor(color( R.color.colorWindowBg))
                requireView().findViewById<View>(ViewIds.bottom_line).visibility = View.INVISIBLE
                // VIP names get a limit of 10 and others 11, so a 12-character nickname is
                // truncated under either limit; a missing nickname becomes an empty string.
                requireView().findViewById<EmojiAppCompatTextView>(ViewIds.user_name).bindUserName(comment.memberInfo?.is_vip?:false,  comment.memberInfo?.nickname?.truncateText(
                        if (comment.memberInfo?.is_vip==true) 10 else 11)?:"",identifier
                )

                // The name colour follows the same is_vip flag, and a null member counts as
                // non-VIP.
                if (comment.memberInfo?.is_vip==true) {
                        requireView().findViewById<EmojiAppCompatTextView>(ViewIds.user_name).setTextColor(color( R.color.colorAccent))
                } else {
                        requireView().findViewById<EmojiAppCompatTextView>(ViewIds.user_name).setTextColor(color( R.color.colorTitleTextLevel1))
                }


                // The resize suffix is computed from the avatar view itself, so the requested
                // image matches its on-screen size before the circle crop.
                GlideLoader.with(requireView().findViewById<AppCompatImageView>(ViewIds.avatar)).load(comment?.memberInfo?.avatar?.url+ ImageUrlUtils.ossResizeSuffixForView(requireView().findViewById<AppCompatImageView>(ViewIds.avatar)))
                        .transform(CircleTransformation()).placeholder(R.drawable.svg_select_user_head_img_default_img).into(requireView().findViewById<AppCompatImageView>(R.id.avatar))



                // createTime goes through Double for formatChatTime; a null time sets null text.
                requireView().findViewById<EmojiAppCompatTextView>(ViewIds.post_date).setText((comment?.createTime)?.toDouble()?.let { TimeFormatUtils.formatChatTime(it) })

                // Only the attachment image stored under key "0" is shown, even if more exist.
                val imageAttach = comment?.attachment?.images?.get("0")
                if (imageAttach!=null) {
                        requireView().findViewById<View>(ViewIds.imageLayout).visibility = View.VISIBLE
                        // One computed size drives both the layout box and the resize suffix, so
                        // the fetched bitmap fits the box it is drawn into.
                        val ImageSize = imageAttach.toOneImageSize()
                        requireView().findViewById<View>(ViewIds.imageLayout).layoutParams.width = ImageSize.width
                        requireView().findViewById<View>(ViewIds.imageLayout).layoutParams.height = ImageSize.height

                        Glide.with(requireView().findViewById<AppCompatImageView>(ViewIds.image)).load(imageAttach.url + ImageUrlUtils.ossResizeSuffixCapped(ImageSize.width, imageAttach.width, imageAttach.height)).apply(
                                GlideOptions.errorOptions).into(requireView().findViewById<AppCompatImageView>(ViewIds.image))


                        // The check is case-insensitive: "photo.GIF" shows the gif marker, while a
                        // null url hides it.
                        if (imageAttach?.url?.lowercase()?.endsWith(".gif") == true ) {
                                requireView().findViewById<AppCompatImageView>(ViewIds.gif).visibility = View.VISIBLE
                        } else {
                                requireView().findViewById<AppCompatImageView>(ViewIds.gif).visibility = View.GONE
                        }

                        // The preview gets a one-item list with the same capped resize suffix used
                        // for the inline image.
                        requireView().findViewById<View>(ViewIds.imageLayout).setOnClickListener {
                                val listPhoto = arrayListOf<PhotoPreViewBean>()
                                listPhoto.add(PhotoPreViewBean(imageAttach.url, imageAttach.original_pic, imageAttach.filesize))
                                PhotoPreviewActivity.launcher.start(requireActivity(), listPhoto, imageAttach.url, ImageUrlUtils.ossResizeSuffixCapped(ImageSize.width, imageAttach.width, imageAttach.height))
                        }
                } else {
                        requireView().findViewById<View>(ViewIds.imageLayout).visibility = View.GONE
                }

                requireView().findViewById<AppCompatImageView>(ViewIds.avatar).setOnClickListener {

                        comment.memberInfo?.let {
                                // If the current user's membership in this coterie has expired, a
                                // toast is shown and the profile is not opened; a comment without
                                // memberInfo ignores the tap.
                                SingleCoterieCache.instance.getCoterie(identifier)?.me?.let {
                                        if ( it.expired) {
                                                ToastUtils.showToast(R.string.not_pay_watch_limit.string())
                                                return@setOnClickListener
                                        }
                                }
                                ProfileActivity.launch(requireActivity(), identifier, it)
                        }

                }
        }


        private fun setupInput() {
                // Rebuilds the shared input bar as a tap target only: send, emoji, picture and
                // mention controls are hidden and typing is disabled.
                requireView().findViewById<ConstraintLayout>(ViewIds.dialogCommentRoot).background = ColorDrawable(color(R.color.colorCardBgLevel1))
                requireView().findViewById<View>(ViewIds.viewInputBg).background = requireActivity().createGradientDrawable( dp2pxFloat(8F),   color(R.color.colorSearchInputBg))

                requireView().findViewById<AppCompatTextView>(ViewIds.goSend).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(ViewIds.goEmoji).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(ViewIds.goPic).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(ViewIds.goAt).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(ViewIds.goToTa).visibility = View.GONE
                requireView().findViewById<WidgetEmoji>(ViewIds.emoji).visibility = View.GONE
                // The edit text never takes input; replies are written in QuickCommentDialog,
                // opened from commentClick.
                requireView().findViewById<AtEditText>(ViewIds.etComInput).isEnabled = false

                // The bar's enabled look follows canReply, and the click handler below repeats the
                // check, so a disabled bar never opens the dialog.
                requireView().findViewById<ConstraintLayout>(ViewIds.dialogCommentRoot).setViewEnabled(
                        args.canReply
                )
                requireView().findViewById<View>(ViewIds.commentClick).setOnClickListener {
                        if (!args.canReply) return@setOnClickListener
                        // Replying to the parent comment sets no parentCommentId, unlike replying
                        // to a reply row.
                        val dialog = QuickCommentDialog.FACTORY.create()
                        dialog.coterieId = args.identifier
                        dialog.replyToId = args.lessonId
                        dialog.lessonComment = currentComment
                        dialog.lessonId = args.commentId
                        dialog.show(childFragmentManager, "dialog")
                }

                // The hint reads the nickname from currentComment at the moment setupInput runs.
                requireView().findViewById<AtEditText>(ViewIds.etComInput).setHint(String.format(
                        StringBuilder().append(R.string.replay_who.string()).append(":").toString(),
                        currentComment?.memberInfo?.nickname?:"",
                ))

        }


        private fun setupAppBar() {
                // Pads the app bar by the status-bar height, so the toolbar sits below it.
                requireActivity().applyStatusBarPadding(requireView().findViewById<FrameLayout>(ViewIds.appbar))
                requireView().findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).setText(R.string.comment_detail.string())

                // Everything in this block needs a cached coterie; without one, the toolbar,
                // scroll listener and adapter are all left unset.
                coterie?.let {
                        it.theme_color?.let { themeColor ->
                                requireView().findViewById<FrameLayout>(ViewIds.appbar).background = themeGradientBackground(themeColor.covert())
                                requireView().findViewById<Toolbar>(ViewIds.toolbar).background = themeGradientBackground(themeColor.covert())
                                // The back arrow finishes the whole activity rather than popping a
                                // navigation destination.
                                requireView().findViewById<Toolbar>(ViewIds.toolbar).navigationIcon = requireActivity().getSvgDrawable(R.drawable.svg_back_light)
                                requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
                                        requireActivity().finish()
                                }

                                requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh).setColorSchemeColors(themeColor.color())
                        }

                        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).addOnScrollListener(loadMoreListener)

                        // Each LessonCommentViewHolder receives the coterie id as an extra and
                        // reports clicks to itemClickListener.
                        adapter.register(LessonCommentViewHolder::class.java, itemClickListener,mapOf("identifier" to identifier))
                        adapter.attachTo(requireView().findViewById<RecyclerView>(R.id.recyclerView))
                }
        }


        /**
         * Created once per fragment and shared by every reply row through the adapter
         * registration.
         */
        private val itemClickListener: CommentItemClickListener = CommentItemClickListener()

        inner class CommentItemClickListener : MoreClickListener() {

                override fun onItemClick(view: View, position: Int) {

                        // Rows must put their LessonComment in the clicked view's tag; any other
                        // tag makes this cast throw.
                        val comment = view.tag as LessonComment

                        when (view.id) {
                                  // Tapping a reply's text or its row does the same thing: it
                                  // opens a reply to that reply, passing its commentId as
                                  // parentCommentId.
                                  R.id.contentLayout -> {
                                          if (!args.canReply) return
                                          val dialog = QuickCommentDialog.FACTORY.create()
                                          dialog.coterieId = identifier
                                          dialog.replyToId = args.lessonId
                                          dialog.lessonComment = comment
                                          dialog.lessonId = args.commentId
                                          dialog.parentCommentId = comment.commentId
                                          dialog.show(childFragmentManager, "dialog")
                                  }

                                // Deleting asks for confirmation first; only the sure button calls
                                // deleteComment.
                                R.id.delete -> {
                                        AskDialog.companion.create().apply {
                                                title = R.string.confirm_delete_reply.string()
                                                sureClick{deleteComment(comment)}
                                        }.show(childFragmentManager,AskDialog::class.java.simpleName)
                                }

                                R.id.parentLayout -> {
                                        if (!args.canReply) return
                                        val dialog = QuickCommentDialog.FACTORY.create()
                                        dialog.coterieId = identifier
                                        dialog.replyToId = args.lessonId
                                        dialog.lessonComment = comment
                                        dialog.lessonId = args.commentId
                                        dialog.parentCommentId = comment.commentId
                                        dialog.show(childFragmentManager, "dialog")
                                }
                        }
                }
        }

    /**
     * The row is removed only inside the success callback, so a failed delete leaves the list
     * unchanged.
     */
    private fun deleteComment(comment: LessonComment) {
        lessonViewModel.deleteLessonComment(identifier, comment.commentId) {
                ToastUtils.showToast(R.string.delete_success.string())
                adapter.removeData(comment)
        }
    }

        /**
         * After a new comment, all rows are dropped from index 0, the cursor is cleared and
         * replies are fetched again from the start.
         */
        @Subscribe
        fun addComment(event: AddCommendSuccessEvent) {
                adapter.removeDataFromIndex(0)
                pageTag = ""
                loadCommentList()
        }

        @Subscribe
        fun addReply(event: LessonCommentRequest) {
                // A posted reply is handled the same way as a new comment: clear the list, reset
                // the cursor and reload.
                adapter.removeDataFromIndex(0)
                pageTag = ""
                loadCommentList()
        }


        /**
         * Appends one page of replies, then updates the cursor, the more-pages flag and the
         * loading flag that the scroll-driven load uses.
         */
        private fun loadCommentList() {
                // load errors are ignored
                lessonViewModel.fetchCommentReplies(identifier, args.commentId, pageTag).subscribe({ result ->
                        adapter.loadData(result.data)
                        // For a page ending with reply id "c", the next call sends "c"; an empty
                        // page leaves the cursor unchanged.
                        result.data.lastSafe()?.commentId?.let { pageTag = it }
                        // The server's more flag decides whether further scrolling may request
                        // another page.
                        pullEnabled = result.meta.more
                        isLoadingPage = false
                }, { }).bindToFragmentLifecycle(this@LessonCommentDetailFragment)
        }

        override fun onScrolled2(view: RecyclerView?, i: Int, i1: Int) {
                // A negative vertical delta hides the soft keyboard; scrolling the other way
                // leaves it open.
                if (i1 < 0) {
                        hideSoftInputFromFragment()
                }
        }

        /**
         * Marks a page load as in progress before fetching; loadCommentList clears the flag only
         * on success.
         */
        override fun onRefresh2() {
            isLoadingPage = true
            loadCommentList()
        }
}
