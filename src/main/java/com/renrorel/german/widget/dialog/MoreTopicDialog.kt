/*
 * Builds and runs the "more" bottom popup for one topic: a first panel with two horizontal rows of
 * action items, and a second panel where the topic's labels can be moved between current and
 * recommended lists. TopicMenuBuilder asks the server for the user's permissions and picks the
 * item texts. showMenu lays those texts out, and the item click listener dispatches on the same
 * texts to pin, digest, favorite, report, delete, edit or remark operations. Most of these
 * operations post a TopicAction on EventBus so other screens can react. Label edits live in lists
 * shared through the companion object, are backed up per dialog, and are restored on back or
 * dismiss unless submitted first.
 */
package com.renrorel.german.widget.dialog

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.EmptyResultSetException
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.LabelResponse
import com.renrorel.german.base.ui.activity.BaseActivity
import com.renrorel.german.db.UploadTopic
import com.renrorel.german.extension.busHighLight
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Division
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType
import com.renrorel.german.model.Line
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.Role
import com.renrorel.german.model.TitleColor
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicType
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.CoterieReq
import com.renrorel.german.network.req.LabelRepository as LabelReq
import com.renrorel.german.network.req.TopicReq
import com.renrorel.german.network.viewmodel.LabelViewModel
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.network.viewmodel.TopicViewModel
import com.renrorel.german.store.SessionStore as HintStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.EditorPNScoreActivity
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.german.ui.home.coterie.IdentifiedTopic
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.area.list.AreaListActivity
import com.renrorel.german.ui.home.coterie.feed.ReportMenuClickListener
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.utils.hasLogin as isLoggedIn
import com.renrorel.german.utils.redirectToBindPhoneIfNeeded
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.utils.showToast as toast
import com.renrorel.german.utils.showSuccessToast as toastSuccess
import com.renrorel.german.widget.card.CoterieSettingTitleData
import com.renrorel.german.widget.card.FlowViewHolder
import com.renrorel.german.widget.card.LabelConfig
import com.renrorel.german.widget.card.MenuFeedCard
import com.werb.library.MoreViewHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.widget_more_topic_dialog_item.*
import org.greenrobot.eventbus.EventBus
import com.werb.library.link.LayoutID
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

/**
 * The context is cast to Activity, AppCompatActivity, AppBaseActivity, FragmentActivity and
 * BaseActivity in different methods, so it must be an activity that is all of these, or the
 * matching call throws ClassCastException. showMenu must run before any other member touches
 * layout, dialog or the view models, since they are lateinit.
 */
class MoreTopicDialog(
    val context: Context,
    internal val topic: Topic,
    val identifier: String
) {

    companion object {
        var lastUpdateTime: Long = 0
        /**
         * Because these lists sit in the companion object, every MoreTopicDialog in the process
         * reads and writes the same two lists. The last dialog to call setCurrentLabelsFromTopic,
         * applyLabelResponse or restoreLabels decides their contents.
         */
        val currentLabels = mutableListOf<Label>()
        val recommendLabels = mutableListOf<Label>()
    }

    lateinit var layout: LinearLayout
    lateinit var content: LinearLayout
    private lateinit var leftLayout: LinearLayout
    private lateinit var rightLayout: LinearLayout
    internal lateinit var dialog: PopupWindow
    private lateinit var permissionViewModel: PermissionsViewModel
    /**
     * Assigned only in initViewModels, which showMenu calls after registering the menu observer.
     * Each of the three view model fields is first used from a click, so they are always set by
     * then.
     */
    private lateinit var topicOperationViewModel: TopicViewModel
    private lateinit var punchViewModel: PunchViewModel
    /**
     * Despite its name, this adapter feeds the top row (recyclerView1) with the operation item
     * texts from TopicMenuBuilder.items. It does not hold labels.
     */
    internal val currentLabelAdapter = MoreAdapter()
    /**
     * Feeds the bottom row (recyclerView2) with TopicMenuBuilder.itemFavorite: favorite, report
     * and delete style items.
     */
    internal val recommendLabelAdapter = MoreAdapter()
    /**
     * Drives the vertical label-editing list (labelRecyclerView). setupAdapterItems rebuilds it
     * from the shared label lists.
     */
    internal val menuAdapter = MoreAdapter()
    private val labelViewModel by lazy {
        // This view model is scoped to the activity, so it is the same instance any other code in
        // that activity gets for LabelViewModel.
        ViewModelProvider(context as AppCompatActivity).get(LabelViewModel::class.java)
    }
    /**
     * The current-label backup is taken from the topic. The recommend backup is filled only in
     * applyLabelResponse. If the recommend request fails, the user is logged out, or role/id is
     * missing, it stays empty. restoreLabels then empties the shared recommended list.
     */
    private val originalCurrentLabels = mutableListOf<Label>()
    private val originalRecommendLabels = mutableListOf<Label>()
    /**
     * One listener serves both rows. MoreTopicItemHolder stores the MoreTopicItem in the view tag,
     * and this listener reads it back here.
     */
    private val itemClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val item = view.tag as MoreTopicItem

            // Items are disabled when isLabelVisible returned false, meaning the member is expired
            // and the item is not favorite, unfavorite or report. A tap then only shows a toast
            // and closes the popup.
            if (!item.enable) {
                context.toast(context.string(R.string.pay_to_interact))
                dialog.dismiss()
                return
            }

            val text = item.text
            // Dispatch is by the displayed text, compared to the same string resources
            // TopicMenuBuilder added. A text without a branch here does nothing when tapped, and
            // the popup stays open.
            when (text) {
                context.string(R.string.set_to_top) -> {
                    coterieSetToTop(topic)
                    dialog.dismiss()
                }
                context.string(R.string.cancel_top_label) -> {
                    coterieCancelToTop(topic)
                    dialog.dismiss()
                }
                context.string(R.string.coterie_set_to_top) -> {
                    coterieSetToTop(topic)
                    dialog.dismiss()
                }
                context.string(R.string.coterie_cancel_to_top) -> {
                    coterieCancelToTop(topic)
                    dialog.dismiss()
                }
                context.string(R.string.area_set_to_top) -> {
                    areaSetToTop(topic)
                    dialog.dismiss()
                }
                context.string(R.string.area_cancel_to_top) -> {
                    areaCancelToTop(topic)
                    dialog.dismiss()
                }
                context.string(R.string.mark_to_essence) -> {
                    markEssence(topic)
                    dialog.dismiss()
                }
                context.string(R.string.cancel_essence) -> {
                    cancelEssence(topic)
                    dialog.dismiss()
                }
                // This is the only branch that keeps the popup open. It slides to the label panel,
                // where finish submits and back restores.
                context.string(R.string.update_label) -> {
                    showRecommendLabelPanel()
                }
                context.string(R.string.edit_post) -> {
                    openTopicEditor(topic)
                    dialog.dismiss()
                }
                context.string(R.string.edit_partition) -> {
                    openAreaList(topic)
                    dialog.dismiss()
                }
                context.string(R.string.favorite) -> {
                    favoriteTopic(topic)
                    dialog.dismiss()
                }
                context.string(R.string.unFavorite) -> {
                    unfavoriteTopic(topic)
                    dialog.dismiss()
                }
                context.string(R.string.report) -> {
                    showReportDialog(topic)
                    dialog.dismiss()
                }
                context.string(R.string.delete) -> {
                    confirmDeleteTopic(topic)
                    dialog.dismiss()
                }
                context.string(R.string.punch_comment_comment) -> {
                    // If the phone-binding redirect happens, the method returns before the action
                    // and before dismiss, so the popup stays open behind the redirect.
                    if ((context as AppCompatActivity).redirectToBindPhoneIfNeeded()) return
                    commentTopic(topic)
                    dialog.dismiss()
                }
                context.string(R.string.punch_comment_comment_edit) -> {
                    if ((context as AppCompatActivity).redirectToBindPhoneIfNeeded()) return
                    editComment(topic)
                    dialog.dismiss()
                }
                context.string(R.string.punch_comment_star) -> {
                    highlightNote(topic)
                    dialog.dismiss()
                }
                context.string(R.string.punch_comment_star_cancel) -> {
                    unhighlightNote(topic)
                    dialog.dismiss()
                }
                context.string(R.string.edit_note) -> {
                    // topicClickCallback is handed over so the popup is dismissed again from the
                    // permission check's callback, in addition to the dismiss right below.
                    topic.checkEditPermission(permissionViewModel, identifier, topicClickCallback)
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * The Topic argument is ignored. The callback only closes the popup.
     */
    val topicClickCallback: (Topic) -> Unit = { _ ->
        dialog.dismiss()
    }

    /**
     * Decides which action texts appear, from the server permissions for the topic's partition or
     * coterie and from the cached membership data. Results arrive through the LiveData returned by
     * buildMenuItems.
     */
    class TopicMenuBuilder(
        private val context: Context,
        private val topic: Topic,
        private val identifier: String
    ) {
        /**
         * These texts go to the top row. itemFavorite goes to the bottom row. Both are filled once
         * per applyPermissions call and are never cleared between calls.
         */
        val items = mutableListOf<String>()
        val itemFavorite = mutableListOf<String>()
        /**
         * Falls back from the partition object's id to partition_id and then to an empty string.
         * The result is the partition scope of the permission request.
         */
        private val partitionId = topic.partition?.id ?: topic.partition_id ?: ""
        private val openArea = topic.isOpenArea
        private val liveData = MutableLiveData<TopicMenuBuilder>()

        /**
         * Always returns the same liveData, which receives this builder exactly once through
         * postValue. The value is delivered on the main thread after the current call returns,
         * even when the user is logged out.
         */
        fun buildMenuItems(): MutableLiveData<TopicMenuBuilder> {

            if (!isLoggedIn()) {
                // When logged out, or below on a request error, the menu is built with no
                // permissions. Only favorite, report and the author's own delete survive, and the
                // me == null rule further trims that.
                applyPermissions(emptyArray())
                liveData.postValue(this)
                return liveData
            }

            CoterieReq
                .checkPermission(
                    identifier, partitionId, Permissions.fromScope(if (openArea) "area" else "coterie")
                )
                .applyNetSchedulers()
                .compose(handleResponse(identifier, true))
                .subscribe(
                    { response ->
                        applyPermissions(response.permissions)
                        liveData.postValue(this)
                    },
                    {
                        applyPermissions(emptyArray())
                        liveData.postValue(this)
                    }
                )
                .bindToActivityLifecycle(context as AppBaseActivity)

            return liveData
        }

        private fun applyPermissions(permissions: Array<String>) {
            // All four values are read from the same cached coterie. Without a cached coterie or
            // membership, userId becomes an empty string and role becomes null, which is treated
            // as member in the delete rule.
            val me = SingleCoterieCache.getCoterie(identifier)?.me
            val userId = SingleCoterieCache.getCoterie(identifier)?.me?.id ?: ""
            val role = SingleCoterieCache.getCoterie(identifier)?.me?.role
            val blocked = SingleCoterieCache.getCoterie(identifier)?.space?.blocked ?: false

            // Regular topics and votes get pin, digest, label, edit and partition items. Check-in
            // notes get remark and highlight items. Any other type gets only the shared bottom-row
            // items.
            if (topic.type == TopicType.TOPIC.type || topic.type == TopicType.VOTE.type) {

                // 置顶/取消置顶分区帖子
                if (permissions.contains(Permissions.set_partition_notice.name) && openArea) {
                    if (topic.partition_notice) {// 取消置顶
                        items.add(context.string(R.string.area_cancel_to_top))
                    } else if (!topic.partition_notice && !topic.notice) {// 设置分区置顶
                        items.add(context.string(R.string.area_set_to_top))
                    }
                }

                // 置顶/取消置顶公告
                if (permissions.contains(Permissions.set_notice.name) && openArea) {

                    if (topic.notice) { // 取消置顶
                        items.add(context.string(R.string.coterie_cancel_to_top))
                    } else if (topic.notice.not() && topic.partition_notice.not()) { // 设置置顶
                        items.add(context.string(R.string.coterie_set_to_top))
                    }
                }

                // Without open areas there is one pin pair. It is a plain toggle that does not
                // look at partition_notice.
                if (permissions.contains(Permissions.set_notice.name) && !openArea) {

                    if (topic.notice) { // 取消置顶
                        items.add(context.string(R.string.cancel_to_notice))
                    } else { // 设置置顶
                        items.add(context.string(R.string.set_to_top))
                    }
                }

                // 设置帖子为精华
                if (permissions.contains(Permissions.digest.name)) {
                    // Digest state is read from the topic's labels: a label whose type_name is
                    // digest means the topic is already marked.
                    val labels = topic.labels.map { it.type_name }

                    if (labels.contains(LabelType.digest.name)) {
                        items.add(context.string(R.string.cancel_essence))
                    } else {
                        items.add(context.string(R.string.mark_to_essence))
                    }
                }

                // 更新标签
                when {
                    permissions.contains(Permissions.change_topic_label.name) ->
                        items.add(context.string(R.string.update_label))
                    topic.author?.id == userId ->
                        items.add(context.string(R.string.update_label))
                }

                // 编辑帖子
                if (topic.author?.id == userId) items.add(context.string(R.string.edit_post))

                // 编辑分区
                if (permissions.contains(Permissions.change_topic_partition.name)) {
                    items.add(context.string(R.string.edit_partition))
                }
            } else if (topic.type == TopicType.CHECK_IN_NOTE.type) {
                if (permissions.contains(Permissions.remark_and_highlight.name)) {
                    if (topic.isRemark(userId)) {
                        items.add(context.string(R.string.punch_comment_comment_edit))
                    } else {
                        items.add(context.string(R.string.punch_comment_comment))
                    }

                    if (topic.highlighted) {
                        items.add(context.string(R.string.punch_comment_star_cancel))
                    } else {
                        items.add(context.string(R.string.punch_comment_star))
                    }
                }

                // Unlike the other author checks, this one and the report check below use !!, so a
                // topic without an author throws here.
                if (userId == topic.author!!.id) {
                    items.add(context.string(R.string.edit_note))
                }

                // 更新标签
                when {
                    permissions.contains(Permissions.change_topic_label.name) ->
                        items.add(context.string(R.string.update_label))
                    topic.author?.id == userId ->
                        items.add(context.string(R.string.update_label))
                }
            }

            if (topic.favorited) {
                itemFavorite.add(context.string(R.string.unFavorite))
            } else {
                itemFavorite.add(context.string(R.string.favorite))
            }

            // 非本人帖子，可举报
            if (userId != topic.author!!.id) {
                itemFavorite.add(context.string(R.string.report))
            }

            // 删除帖子
            if (permissions.contains(Permissions.delete_topic_and_comment.name) &&
                (role ?: UserRole.member).level >= (topic.author?.role ?: UserRole.member).level
            ) {
                itemFavorite.add(context.string(R.string.delete))
            } else if (topic.author?.id == userId) {
                itemFavorite.add(context.string(R.string.delete))
            }

            // Without membership in the coterie, any menu built above is replaced by exactly
            // favorite and report, even for an author.
            if (me == null) {
                items.clear()
                itemFavorite.clear()
                itemFavorite.add(context.string(R.string.favorite))
                itemFavorite.add(context.string(R.string.report))
            }

            // This check runs last, so a blocked space overrides the me == null rule as well. Only
            // delete remains, in the bottom row.
            if (blocked) {
                // 空间被冻结时只保留删除
                items.clear()
                itemFavorite.clear()
                itemFavorite.add(context.string(R.string.delete))
            }

        }

    }

    /**
     * Inflates the popup and wires both rows, but shows the window only once the permission result
     * arrives in the observer. The dialog is also reachable before that, so dismissing it early
     * still runs restoreLabels on the shared lists.
     */
    fun showMenu() {

        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layout = inflater.inflate(R.layout.layout_more_topic_dialog, null) as LinearLayout

        dialog = PopupWindow(context)

        dialog.isFocusable = true
        dialog.contentView = layout
        dialog.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.animationStyle = R.style.DialogAnimation
        // Every close path, whether an item, cancel, finish or a system dismiss, discards
        // unsubmitted label edits and removes the dimming set before showing.
        dialog.setOnDismissListener {
            restoreLabels()
            setWindowAlpha(1.0f)
        }

        val recyclerView1 = layout.findViewById<RecyclerView>(R.id.recyclerView1)
        val recyclerView2 = layout.findViewById<RecyclerView>(R.id.recyclerView2)
        val cancel = layout.findViewById<TextView>(R.id.cancel)
        val recyclerView3 = layout.findViewById<RecyclerView>(R.id.labelRecyclerView)
        leftLayout = layout.findViewById(R.id.left)
        rightLayout = layout.findViewById(R.id.rightLayout)
        val back = layout.findViewById<ImageView>(R.id.back)
        val finish = layout.findViewById<TextView>(R.id.finish)
        content = layout.findViewById(R.id.content)
        val line1 = layout.findViewById<View>(R.id.line1)

        recyclerView1.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerView2.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerView3.layoutManager = LinearLayoutManager(context)
        // The expired flag, not the space's blocked flag, is what isLabelVisible receives as
        // isBlocked.
        val expired = SingleCoterieCache.getCoterie(identifier)?.me?.expired ?: false

        currentLabelAdapter.register(MoreTopicItemHolder::class.java, itemClickListener)
        currentLabelAdapter.attachTo(recyclerView1)

        recommendLabelAdapter.register(MoreTopicItemHolder::class.java, itemClickListener)
        recommendLabelAdapter.attachTo(recyclerView2)

        val menus = TopicMenuBuilder(context, topic, identifier).buildMenuItems()

        // The observer is tied to the activity, so it runs only while the activity is at least
        // started.
        menus.observe(context as AppCompatActivity, Observer<TopicMenuBuilder> { menu ->
            // 渲染操作菜单
            val itemWidth = context.resources.displayMetrics.widthPixels / 5f
            menu.items.forEach {
                currentLabelAdapter.loadData(MoreTopicItem(it, itemWidth, isLabelVisible(it, expired)))
            }
            // With no top-row items, the row and its separator line are hidden, leaving only the
            // bottom row.
            if (menu.items.isEmpty()) {
                recyclerView1.visibility = View.GONE
                line1.visibility = View.GONE
            }
            menu.itemFavorite.forEach {
                recommendLabelAdapter.loadData(MoreTopicItem(it, itemWidth, isLabelVisible(it, expired)))
            }

            // A tap on a label row moves the label and redraws both rows (LabelMenuAdapter, as the popup's observer registers it)
            menuAdapter.register(FlowViewHolder::class.java, LabelMenuAdapter(menuAdapter, PopupMenuObserver(this, recyclerView1, line1, expired, recyclerView3, cancel, back, finish)))
            menuAdapter.attachTo(recyclerView3)
            // These two calls fill the shared label lists for this topic. The label panel itself
            // is built only when applyLabelResponse or restoreLabels calls setupAdapterItems.
            setCurrentLabelsFromTopic(topic)
            loadRecommendLabels(topic)

            cancel.setOnClickListener {
                dialog.dismiss()
            }

            // 返回操作菜单
            back.setOnClickListener {
                showCurrentLabelPanel()
            }

            // 提交标签修改
            finish.setOnClickListener {
                updateTopicLabels(topic)
            }

            // The activity window is dimmed before showing, and the dismiss listener sets it back
            // to full opacity.
            setWindowAlpha(0.5f)
            dialog.showAtLocation((context as Activity).window.decorView, Gravity.BOTTOM, 0, 0)
        })

        initViewModels()
    }

    private fun initViewModels() {
        permissionViewModel = ViewModelProviders.of(
            context as AppCompatActivity,
            PermissionsViewModel.PermissionsViewModelFactory()
        ).get(PermissionsViewModel::class.java)

        // The PunchViewModel is activity-scoped, created through the default provider. The other
        // two use their own factories.
        punchViewModel = ViewModelProvider(context).get(PunchViewModel::class.java)

        topicOperationViewModel = ViewModelProviders.of(
            context,
            TopicViewModel.Factory()
        ).get(TopicViewModel::class.java)
    }

    /**
     * 设置弹窗背景透明度
     */
    internal fun setWindowAlpha(alpha: Float) {
        // Changes the alpha of the host activity's whole window, not the popup. The attributes are
        // written back so the window applies the new value.
        val params = (context as Activity).window.attributes
        params.alpha = alpha
        context.window.attributes = params
    }

    /**
     * Returns true for every text unless the flag is set. With the flag set, only report, favorite
     * and unfavorite are enabled, and the other items still appear but are disabled.
     */
    internal fun isLabelVisible(labelText: String, isBlocked: Boolean): Boolean {
        // 屏蔽状态下，可显示收藏、取消收藏、举报按钮
        return if (isBlocked) {
            labelText == context.string(R.string.report) ||
                    labelText == context.string(R.string.favorite) ||
                    labelText == context.string(R.string.unFavorite)
        } else true
    }

    /**
     * 还原标签数据并返回操作菜单面板
     */
    private fun showCurrentLabelPanel() {
        // Going back throws away label moves made in the panel, so only finish keeps them.
        restoreLabels()

        leftLayout.visibility = View.VISIBLE
        rightLayout.visibility = View.GONE

        val currentToLeftAnim = AnimationUtils.loadAnimation(context, R.anim.left_to_current)
        val currentToRightAnim = AnimationUtils.loadAnimation(context, R.anim.current_to_right)

        leftLayout.startAnimation(currentToLeftAnim)
        rightLayout.startAnimation(currentToRightAnim)

        rightLayout.invalidate()
        content.requestLayout()
    }

    /**
     * 还原标签数据
     */
    internal fun restoreLabels() {
        // Both lists are refilled from this dialog's backups and the panel is rebuilt. Because the
        // lists are shared, this also overwrites what another dialog put there.
        currentLabels.clear()
        originalCurrentLabels.forEach {
            currentLabels.add(it)
        }

        recommendLabels.clear()
        originalRecommendLabels.forEach {
            recommendLabels.add(it)
        }

        setupAdapterItems(menuAdapter)
    }

    /**
     * 显示标签编辑面板
     */
    private fun showRecommendLabelPanel() {
        // Shows the label panel in place of the action rows. The two animations slide the old
        // panel out to the left and the new one in from the right.
        leftLayout.visibility = View.GONE
        rightLayout.visibility = View.VISIBLE

        val currentToLeftAnim = AnimationUtils.loadAnimation(context, R.anim.current_to_left)
        val rightToCurrentAnim = AnimationUtils.loadAnimation(context, R.anim.right_to_current)

        leftLayout.startAnimation(currentToLeftAnim)
        rightLayout.startAnimation(rightToCurrentAnim)

        // The layout is requested again so the popup can re-measure its height for the panel that
        // is now visible.
        content.requestLayout()
    }

    /**
     * Clears the adapter and lays out, top to bottom: a line, a 14dp gap, the current-label title,
     * a 2dp gap, the current labels, a 14dp gap, the recommended title, a 2dp gap, the recommended
     * labels, and a 14dp gap.
     */
    private fun setupAdapterItems(adapter: MoreAdapter) {
        adapter.removeAllData()
        adapter.loadData(Line(1, 0, context.color(R.color.colorLineBg)))
        adapter.loadData(Division(color(R.color.colorWindowBg), context.dp2px(14f)))
        adapter.loadData(
            CoterieSettingTitleData(
                context.string(R.string.current_label),
                context.color(R.color.colorAssistText), 13f, context.dp2px(22f)
            )
        )
        adapter.loadData(Division(color(R.color.colorWindowBg), context.dp2px(2f)))
        // Only the current-label block passes true as the extra LabelConfig flag. The recommended
        // block uses the default.
        adapter.loadData(LabelConfig(context, currentLabels, true))
        adapter.loadData(Division(color(R.color.colorWindowBg), context.dp2px(14f)))
        adapter.loadData(
            CoterieSettingTitleData(
                context.string(R.string.recomment_label),
                context.color(R.color.colorAssistText), 13f, context.dp2px(22f)
            )
        )
        adapter.loadData(Division(color(R.color.colorWindowBg), context.dp2px(2f)))
        adapter.loadData(LabelConfig(context, recommendLabels))
        adapter.loadData(Division(color(R.color.colorWindowBg), context.dp2px(14f)))
    }

    internal fun setCurrentLabelsFromTopic(topic: Topic) {
        // The shared list and this dialog's backup start as the same label set taken from the
        // topic.
        currentLabels.clear()
        currentLabels.addAll(topic.labels)
        originalCurrentLabels.clear()
        originalCurrentLabels.addAll(topic.labels)
    }

    /**
     * 获取推荐标签数据
     */
    internal fun loadRecommendLabels(topic: Topic) {
        // When logged out, no request is made, so the recommended list keeps whatever another
        // dialog left in it until restoreLabels clears it.
        if (isLoggedIn().not()) return

        val isOpenArea = (SingleCoterieCache.getCoterie(identifier)
            ?.isOpenArea) ?: false

        // 开启分区后，按分区获取标签
        if (isOpenArea) {
            // Request errors are swallowed, so the panel keeps whatever it showed before.
            LabelReq.areaLabels(identifier, topic.partition_id)
                .applyNetSchedulers()
                .compose(handleResponse(identifier))
                .subscribe(
                    { applyLabelResponse(it) },
                    {}
                )
                .bindToActivityLifecycle(context as AppBaseActivity)
        } else {
            labelViewModel.getTopLabels(identifier, 1, "50") { applyLabelResponse(it) }
        }
    }

    private fun applyLabelResponse(response: LabelResponse) {
        // The response replaces the shared list before filtering, so the list briefly holds
        // unfiltered labels.
        recommendLabels.clear()
        recommendLabels.addAll(response.labels)

        // If role or user id is missing, the unfiltered labels stay in the list, but the panel is
        // not rebuilt and the recommended labels are not backed up.
        val role = SingleCoterieCache.getCoterie(identifier)?.me?.role ?: return
        val userId = SingleCoterieCache.getCoterie(identifier)?.me?.id ?: return

        filterLabelsByRole(userId, role)
        setupAdapterItems(menuAdapter)

        // 备份已加载数据
        originalCurrentLabels.clear()
        originalCurrentLabels.addAll(currentLabels)
        originalRecommendLabels.addAll(recommendLabels)
    }

    // 按角色过滤推荐标签，并去掉已在当前标签中的标签
    private fun filterLabelsByRole(userId: String, role: UserRole) {
        val result = mutableListOf<Label>()

        when (role) {
            UserRole.member -> {
                for (tag2 in recommendLabels) {
                    var flag = false

                    if (!containsLabel(tag2)) {

                        if (tag2.owner == Role.anyone) {
                            flag = true
                        } else if (tag2.owner == Role.members) {
                            // Labels owned by members are expected to carry member_ids. The !!
                            // throws if the list is null.
                            flag = tag2.member_ids!!.contains(userId)
                        }
                    }

                    if (flag) result.add(tag2)
                }

                recommendLabels.clear()
                recommendLabels.addAll(result)
            }
            UserRole.admin -> {
                // Admins see every recommended label except those already current.
                recommendLabels.removeAll {
                    containsLabel(it)
                }
            }
            UserRole.co_admin -> {
                recommendLabels.removeAll {
                    // Co-admins additionally lose labels owned by admin.
                    containsLabel(it) || it.owner == Role.admin
                }
            }
            else -> {
            }
        }
    }

    /**
     * 标签是否已在当前标签中
     */
    private fun containsLabel(tag: Label): Boolean {
        // Labels are matched by id with a linear scan over the shared current list.
        var flag = false

        currentLabels.forEach {
            if (it.id == tag.id) {
                flag = true
            }
        }

        return flag
    }

    /**
     * A null topic makes this a no-op.
     */
    internal fun updateTopicLabels(topic: Topic?) {
        topic?.apply {
            val newLabels = ArrayList<String>().apply {
                // Only labels of normal type are sent to the server. Digest and other typed labels
                // are not part of the request.
                currentLabels.filter { it.type_name == LabelType.normal.name }.forEach { label ->
                    add(label.id)
                }
            }

            labelViewModel.updateLabels(identifier, topic.id, newLabels) {
                // On success the topic receives every current label, not only the normal ones
                // sent. Dismissing right after restores the shared lists but leaves the topic's
                // labels in place.
                topic.labels.clear()
                topic.labels.addAll(currentLabels)

                context.toastSuccess(context.string(R.string.update_label_succeed))
                EventBus.getDefault().post(
                    TopicAction(
                        topic,
                        TopicOperation.UPDATE_LABEL
                    )
                )

                dialog.dismiss()
            }
        }
    }

    private fun markEssence(topic: Topic) {
        // The topic object is not changed here. Listeners of UPDATE_LABEL get the same topic and
        // reload or adjust it themselves.
        topicOperationViewModel.markEssence(
            identifier,
            topic.id
        ) {
            EventBus.getDefault().post(TopicAction(topic, TopicOperation.UPDATE_LABEL))
        }
    }

    private fun cancelEssence(topic: Topic) {
        topicOperationViewModel.unmarkEssence(
            identifier,
            topic.id
        ) {
            EventBus.getDefault().post(TopicAction(topic, TopicOperation.UPDATE_LABEL))
        }
    }

    private fun areaSetToTop(topic: Topic) {
        // The work runs in the completion callback, the third argument. Items and errors are
        // ignored, so the toast and event appear only if the request stream completes.
        TopicReq.areaSetToTop(identifier, topic.id)
            .applyNetSchedulers()
            .compose(handleResponse(identifier, true))
            .subscribe(
                {},
                {},
                {
                    context.toastSuccess(context.string(R.string.notice_pin_to_top_succeed))
                    EventBus.getDefault().post(
                        TopicAction(
                            topic.apply {
                                partition_notice = true
                                notice = false
                            },
                            TopicOperation.SET_AREA_NOTICE
                        )
                    )
                }
            )
            .bindToActivityLifecycle(context as AppBaseActivity)
    }

    private fun areaCancelToTop(topic: Topic) {
        TopicReq.areaCancelToTop(identifier, topic.id)
            .applyNetSchedulers()
            .compose(handleResponse(identifier))
            .subscribe(
                {},
                {},
                {
                    context.toastSuccess(context.string(R.string.notice_unpin_to_top_succeed))
                    EventBus.getDefault().post(
                        TopicAction(
                            topic.apply {
                                // Cancelling either kind of pin clears both flags.
                                partition_notice = false
                                notice = false
                            },
                            TopicOperation.CANCEL_AREA_NOTICE
                        )
                    )
                }
            )
            .bindToActivityLifecycle(context as AppBaseActivity)
    }

    private fun coterieSetToTop(topic: Topic) {
        TopicReq.coterieSetToTop(identifier, topic.id)
            .applyNetSchedulers()
            .compose(handleResponse(identifier))
            .subscribe(
                {},
                {},
                {
                    context.toastSuccess(context.string(R.string.notice_pin_to_top_succeed))
                    EventBus.getDefault().post(
                        TopicAction(
                            topic.apply {
                                // A coterie pin clears any area pin on the local topic.
                                notice = true
                                partition_notice = false
                            },
                            TopicOperation.SET_NOTICE
                        )
                    )
                }
            )
            .bindToActivityLifecycle(context as AppBaseActivity)
    }

    private fun coterieCancelToTop(topic: Topic) {
        TopicReq.coterieCancelToTop(identifier, topic.id)
            .applyNetSchedulers()
            .compose(handleResponse(identifier))
            .subscribe(
                {},
                {},
                {
                    context.toastSuccess(context.string(R.string.notice_unpin_to_top_succeed))

                    EventBus.getDefault().post(
                        TopicAction(
                            topic.apply {
                                notice = false
                                partition_notice = false
                            },
                            TopicOperation.CANCEL_NOTICE
                        )
                    )
                }
            )
            .bindToActivityLifecycle(context as AppBaseActivity)
    }

    private fun showReportDialog(topic: Topic) {
        // Returns silently when the context has no supportFragmentManager.
        val fragmentManager = (context as? AppCompatActivity)?.supportFragmentManager ?: return

        val dialog = ListDialog.newInstance()
        val adapter = dialog.adapter
        // A reason is sent for the topic as its report code (10 to 60); cancel only closes the list.
        val callback = ReportMenuClickListener(adapter, context, topic.id, identifier, dialog)

        adapter.register(
            RegisterItem(
                R.layout.layout_menu_feed,
                MenuFeedCard::class.java,
                callback
            )
        )

        // Six reason rows, then a 10dp gap and a line, then a cancel row in a muted color. The
        // listener maps the rows to report codes by their order.
        adapter.loadData(TitleColor(MyApp.instance.string(R.string.report_1)))
        adapter.loadData(TitleColor(MyApp.instance.string(R.string.report_2)))
        adapter.loadData(TitleColor(MyApp.instance.string(R.string.report_3)))
        adapter.loadData(TitleColor(MyApp.instance.string(R.string.report_4)))
        adapter.loadData(TitleColor(MyApp.instance.string(R.string.report_5)))
        adapter.loadData(TitleColor(MyApp.instance.string(R.string.report_6)))
        adapter.loadData(Division(color(R.color.colorWindowBg), MyApp.instance.dp2px(10f), false))
        adapter.loadData(Line(1, MyApp.instance.dp2px(3f)))
        adapter.loadData(TitleColor(MyApp.instance.string(R.string.cancel), MyApp.instance.color(R.color.color_758C94)))

        dialog.show(fragmentManager, ListDialog::class.java.simpleName)
    }

    private fun favoriteTopic(topic: Topic) {
        val coterie = SingleCoterieCache.getCoterie(identifier)

        // Without membership, the user is asked to join the space and no request is sent.
        if (coterie?.me == null) {
            context.showJoinSpaceDialog(identifier)
            return
        }

        topicOperationViewModel.favoriteTopic(
            identifier,
            topic.id
        ) {
            context.toastSuccess(context.string(R.string.operation_succeed))
        }
    }

    private fun unfavoriteTopic(topic: Topic) {
        topicOperationViewModel.unfavoriteTopic(
            identifier,
            topic.id
        ) {
            context.toastSuccess(context.string(R.string.un_favorite_succeed))
        }
    }

    private fun confirmDeleteTopic(topic: Topic) {
        // Check-in notes are deleted through a different endpoint and confirmation text, so they
        // branch off before the topic dialog.
        if (topic.type == TopicType.CHECK_IN_NOTE.type) {
            confirmDeleteNote(topic)
            return
        }

        val fragmentManager = (context as? AppCompatActivity)?.supportFragmentManager ?: return
        val mDialog = AskDialog.newInstance()
        mDialog.title = string(R.string.delete_topic_ask)
        // The request is sent only after the user confirms in the AskDialog.
        mDialog.sureClick {
            deleteTopic(topic)
        }
        mDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    private fun deleteTopic(topic: Topic) {
        topicOperationViewModel.deleteTopic(identifier, topic.id) {
            context.toastSuccess(
                context.string(R.string.delete_topic_succeed)
            )

            EventBus.getDefault().post(
                TopicAction(
                    topic,
                    TopicOperation.DELETE
                )
            )

            // The pin flags are read from the local topic after the delete succeeds. A pinned
            // topic therefore also produces an IdentifiedTopic event alongside DELETE.
            if (topic.notice || topic.partition_notice)
                EventBus.getDefault().post(IdentifiedTopic(identifier, topic))
        }
    }

    private fun confirmDeleteNote(topic: Topic) {
        // Deletion needs the cached space and the topic's activity_id. The !! throws for a note
        // without activity_id.
        val space = SingleCoterieCache.getCoterie(identifier)?.space ?: return
        val fragmentManager = (context as? AppCompatActivity)?.supportFragmentManager ?: return

        val mDialog = AskDialog.newInstance()
        mDialog.title = string(R.string.confirm_delete)
        mDialog.message = string(R.string.note_delete_desc)
        mDialog.sureClick {
            // The space's own identifier is sent, not the identifier this dialog was built with.
            punchViewModel.deletePunchNote(space.identifier, topic.activity_id!!, topic.id) {
                context.toastSuccess(context.string(R.string.delete_topic_succeed))
                EventBus.getDefault().post(TopicAction(topic, TopicOperation.DELETE))
            }
        }
        mDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    private fun openTopicEditor(topic: Topic) {
        // A locally stored upload record for this identifier can block editing: an isUpload value
        // of 0 or 2 shows a toast instead of opening the editor.
        TopicEditorRepository()
            .queryUploadTopic(identifier)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { uploadTopic: UploadTopic ->
                    if (uploadTopic.isUpload != 0 && uploadTopic.isUpload != 2) {
                        topic.checkEditPermission(permissionViewModel, identifier, topicClickCallback)
                    } else {
                        toast(context.string(R.string.is_not_enable_edit_topic))
                    }
                },
                {
                    // Having no stored record counts as editable. Any other error is ignored, and
                    // nothing opens.
                    if (it is EmptyResultSetException) {
                        topic.checkEditPermission(permissionViewModel, identifier, topicClickCallback)
                    }
                }
            )
            .bindToActivityLifecycle(context as FragmentActivity)
    }

    private fun openAreaList(topic: Topic) {
        AreaListActivity.launch(context as BaseActivity, identifier, topic = topic)
    }

    private fun commentTopic(topic: Topic) {
        val activity = context as Activity
        val extModel = TypeEditorExtModel()
        // Returns without opening the editor when the space is not cached. The hint flag and event
        // below are also skipped in that case.
        val space = SingleCoterieCache.getCoterie(identifier)?.space ?: return
        EditorPNScoreActivity.start(activity, extModel, space, topic)
        // The pop hint is marked shown in the session store only once the comment editor has been
        // started.
        if (topic.showMarkPopHint) {
            HintStore.setMarkPopHintShown(true)
            EventBus.getDefault().post(
                TopicAction(
                    topic,
                    TopicOperation.SHOW_MARK_POP_HINT
                )
            )
        }
    }

    private fun editComment(topic: Topic) {
        // Editing needs the user id, the cached space, and an existing remark by this user on the
        // topic. Otherwise nothing happens.
        val userId = SingleCoterieCache.getCoterie(identifier)?.me?.id ?: return
        val space = SingleCoterieCache.getCoterie(identifier)?.space ?: return
        val remark = topic.getRemarkById(userId) ?: return

        val activity = context as Activity
        val extModel = TypeEditorExtModel(
            remark_id = remark.id!!
        )

        EditorPNScoreActivity.start(activity, extModel, space, topic)
    }

    private fun highlightNote(topic: Topic) {
        // The request uses the cached space's identifier. unhighlightNote below uses this dialog's
        // identifier.
        val space = SingleCoterieCache.getCoterie(identifier)?.space ?: return
        punchViewModel.highlightTopic(space.identifier, topic.id) {
            context.toastSuccess(context.string(R.string.operation_succeed))

            // The local topic is updated for the current member before the event is posted, so
            // listeners see the new highlight state.
            SingleCoterieCache.getCoterie(space.identifier)?.me?.let { me ->
                topic.busHighLight(true, me)
            }
            EventBus.getDefault().post(
                TopicAction(
                    topic,
                    TopicOperation.NOTE_HIGHLIGHT
                )
            )
        }
    }

    private fun unhighlightNote(topic: Topic) {
        punchViewModel.removeHighlight(identifier, topic.id) {
            context.toastSuccess(context.string(R.string.operation_succeed))

            SingleCoterieCache.getCoterie(identifier)?.me?.let { me ->
                topic.busHighLight(false, me)
            }
            EventBus.getDefault().post(
                TopicAction(
                    topic,
                    TopicOperation.NOTE_UN_HIGHLIGHT
                )
            )
        }
    }

    /**
     * text is both the label shown and the key the click listener and icon lookup match on. pixes
     * is the item width in pixels. enable decides between running the action and showing the
     * pay-to-interact toast.
     */
    class MoreTopicItem(val text: String, val pixes: Float, val enable: Boolean)

    @LayoutID(R.layout.widget_more_topic_dialog_item)
    class MoreTopicItemHolder(containerView: View) : MoreViewHolder<MoreTopicItem>(containerView) {
        private val context = containerView.context!!

        override fun bindData(data: MoreTopicItem, payloads: List<Any>) {
            share_text.text = data.text

            // The tag is how itemClickListener gets the item back, so it is set on every bind,
            // recycled views included.
            containerView.tag = data
            containerView.layoutParams?.width = data.pixes.toInt()

            // The text layout exists only after measuring, so the check waits 20 ms. If the first
            // line is ellipsized, the text drops to 11sp, otherwise it uses 12sp. Without a layout
            // the count counts as 0.
            share_text.postDelayed({
                if ((share_text.layout?.getEllipsisCount(0) ?: 0) > 0) {
                    share_text.setTextSize(11f)
                } else {
                    share_text.setTextSize(12f)
                }
            }, 20)

            // The icon is chosen by the same item texts as the click dispatch. Each pin, favorite
            // and comment pair shares one icon, while the star pair uses two different icons.
            when (data.text) {
                context.string(R.string.set_to_top) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_set_to_top)
                    )
                context.string(R.string.cancel_top_label) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_set_to_top)
                    )
                context.string(R.string.coterie_set_to_top) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_set_to_top)
                    )
                context.string(R.string.coterie_cancel_to_top) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_set_to_top)
                    )
                context.string(R.string.area_set_to_top) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_area_set_to_top)
                    )
                context.string(R.string.area_cancel_to_top) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_area_set_to_top)
                    )
                context.string(R.string.mark_to_essence) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_mark_to_essence)
                    )
                context.string(R.string.cancel_essence) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_cancel_essence)
                    )
                context.string(R.string.update_label) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_more_topic_update)
                    )
                context.string(R.string.edit_post) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_more_topic_edit)
                    )
                context.string(R.string.edit_partition) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_more_topic_partition_edit)
                    )
                context.string(R.string.edit_note) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_more_topic_edit)
                    )
                context.string(R.string.favorite) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_more_topic_favorite)
                    )
                context.string(R.string.unFavorite) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_more_topic_favorite)
                    )
                context.string(R.string.report) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_more_topic_report)
                    )
                context.string(R.string.delete) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_more_topic_delete)
                    )
                context.string(R.string.punch_comment_comment) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_more_topic_comment)
                    )
                context.string(R.string.punch_comment_comment_edit) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_more_topic_comment)
                    )
                context.string(R.string.punch_comment_star) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_more_topic_star)
                    )
                context.string(R.string.punch_comment_star_cancel) ->
                    image.setImageDrawable(
                        context.getSvgDrawable(R.drawable.svg_more_topic_unstar)
                    )
            }

            // The container view is registered with the adapter's click handling so taps reach the
            // MoreClickListener given at registration.
            addOnClickListener(containerView)
        }
    }
}
