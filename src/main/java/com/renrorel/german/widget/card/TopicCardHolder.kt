/*
 * Binds a Topic into a feed card. A full bind rebuilds the remark list, the partition and label
 * line, the tips block, the edit/view line, the action buttons and their click listeners. A bind
 * with payloads only pushes audio state into existing remark views or re-renders the parts a
 * replacement Topic affects. Every render reads the space detail through the lazily cached
 * coterieDetailResponse, keyed by the injected identifier, so that cache entry decides tip
 * visibility, share buttons, view counts and click permissions. The stored topic field is assigned
 * in each path before applyActionLayout and renderLastTime read it.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.shapeBg
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as visibleOrGone
import com.renrorel.german.model.Label
import com.renrorel.german.model.Partition
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.RemarkModel
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicType
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.config.vo.formatIncome
import com.renrorel.german.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.german.ui.home.coterie.detail.TipsListActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.label.LabelCallback
import com.renrorel.german.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.german.ui.home.coterie.label.PartitionCallback
import com.renrorel.german.utils.ImageUrlUtils as TextHighlighter
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.utils.showToast as toast
import com.renrorel.german.widget.ClickTextView
import com.renrorel.german.widget.ContentSerializable
import com.renrorel.german.widget.punch.PunchCommentView
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

class TopicCardHolder(containerView: View) : MoreViewHolder<Topic>(containerView) {
    /**
     * Filled by the MoreInject annotation rather than the constructor. It keys the cache lookup
     * and is passed to every screen and PunchCommentView this card opens.
     */
    @field:MoreInject("identifier")
    var identifier = ""
        private set

    private lateinit var topic: Topic
    private val context = containerView.context

    /**
     * The cache is queried only once per holder, on first access, and the result is kept.
     * identifier must already be injected when the first render runs, and later cache changes are
     * not seen by this holder.
     */
    private val coterieDetailResponse: CoterieDetailResponse? by lazy {
        SingleCoterieCache.getCoterie(identifier)
    }

    /**
     * A non-empty payload list means a partial refresh of an already bound card; an empty list
     * means a full bind.
     */
    override fun bindData(item: Topic, payloads: List<Any>) {

        if (payloads.isNotEmpty()) {
            // Each RemarkModel picks an existing PunchCommentView by its child index in
            // punchNoteMark, so the index must follow the order the views were added in; index 2
            // targets the third remark. The audio state is forwarded only when present, but
            // stopAudio runs in every case.
            payloads.filterIsInstance<RemarkModel>().forEach {
                val punchCommentView = containerView.findViewById<LinearLayout>(R.id.punchNoteMark).getChildAt(it.index) as PunchCommentView
                val audioState = it.audio?.audioState
                if (audioState != null) {
                    punchCommentView.onAudioStateChanged(audioState)
                }
                punchCommentView.stopAudio()
            }

            // A Topic payload replaces the stored topic and re-renders actions, remarks, tips and
            // the edit/view line. The label line and the llTota, llWx and llPyq listeners keep
            // what the last full bind set.
            payloads.filterIsInstance<Topic>().forEach {
                this.topic = it
                applyActionLayout(this.topic)
                renderRemarks(item)
                renderTips(this.topic)
                renderLastTime(this.topic)
            }
        } else {
            containerView.findViewById<LinearLayout>(R.id.punchNoteMark).also {
                // mutate() gives this view its own drawable, so the tint does not reach other
                // views sharing that background. SRC_IN keeps the drawable's shape and replaces
                // its colour.
                it.background.mutate().colorFilter = PorterDuffColorFilter(
                        color(R.color.colorCardBgLevel2), PorterDuff.Mode.SRC_IN)
            }
            if (item.remarks.isEmpty()) {
                containerView.findViewById<LinearLayout>(R.id.punchNoteMark).visibility = View.GONE
            } else {
                containerView.findViewById<LinearLayout>(R.id.punchNoteMark).visibility = View.VISIBLE
                // Recycled holders still contain the previous topic's remark views, so they are
                // cleared before new ones are added.
                containerView.findViewById<LinearLayout>(R.id.punchNoteMark).removeAllViews()
                item.remarks.forEach {
                    val punchCommentView = PunchCommentView(containerView.context, identifier)
                    // The third flag is true for every remark but the last, and the fourth for
                    // every remark but the first. With three remarks the pairs are (true,false),
                    // (true,true), (false,true). indexOf returns the first match, so equal remarks
                    // get the flags of their first occurrence.
                    punchCommentView.bind(item, it,
                            item.remarks.indexOf(it) != item.remarks.size - 1, item.remarks.indexOf(it) > 0)
                    containerView.findViewById<LinearLayout>(R.id.punchNoteMark).addView(punchCommentView)
                }
            }

            this.topic = item
            applyActionLayout(this.topic)
            renderLastTime(this.topic)

            val coterieDetailResponse = coterieDetailResponse
            // Prefers the cached space over the topic's own space; it is null when neither exists,
            // which lets label clicks skip the blocked check.
            val coterie = coterieDetailResponse?.space ?: this.topic.space

            // Collects the partition link first and the label links after it, in that order, into
            // the text shown by labelGroup.
            val contentSerializable = ContentSerializable("")
            item.partition?.let { partition ->
                TextHighlighter.highlightPartition(partition, PartitionClickListener(
                        contentSerializable, item)).let {
                    contentSerializable.append(it)
                }
            }
            TextHighlighter.highlightLabels(item.labels, object : LabelCallback {
                override fun onLabel(label: Label?) {
                    // Null labels are ignored, and login is checked before anything else.
                    // Non-preview topics open the label screen unless the space is blocked.
                    // Previews do so only when previewType is "all", and any other preview click
                    // does nothing.
                    label ?: return
                    if ((context as AppCompatActivity).redirectToLoginIfNeeded()) {
                        return
                    }

                    if (!item.isTopicPreview) {
                        if (coterie != null && coterie.blocked) {
                            context.toast(context.string(R.string.try_after_unblocked))
                            return
                        }
                        NormalLabelTopicActivity.launch(context as Activity, label, identifier, item.partition_id)
                    } else if (item.isTopicPreview && item.previewType == "all") {
                        if (coterie != null && coterie.blocked) {
                            context.toast(context.string(R.string.try_after_unblocked))
                            return
                        }
                        NormalLabelTopicActivity.launch(context as Activity, label, identifier, item.partition_id)
                    }
                }

            }).let {
                contentSerializable.append(it)
            }

            containerView.findViewById<ClickTextView>(R.id.labelGroup).also {
                it.text = contentSerializable
                // Hidden when neither partition nor labels produced any text.
                it.visibleOrGone(contentSerializable.isNotEmpty())
            }

            renderTips(item)

            // With no membership in the cache, llTota goes to the adapter's click handling. An
            // unexpired member gets the same unless they wrote the topic, in which case a toast is
            // shown instead. An expired member gets no listener assigned in this bind.
            if (this.coterieDetailResponse?.me == null) {
                addOnClickListener(containerView.findViewById<LinearLayout>(R.id.llTota))
            } else if (!this.coterieDetailResponse?.me?.expired!!) {

                if (this.coterieDetailResponse?.me?.id != topic.author?.id) {
                    //打赏业务
                    addOnClickListener(containerView.findViewById<LinearLayout>(R.id.llTota))
                } else {
                    containerView.findViewById<LinearLayout>(R.id.llTota).setOnClickListener {
                        context.toast(context.string(R.string.tuo_ta_support_myself))
                    }
                }

            }

            // The share buttons always register with the adapter, even when applyActionLayout has
            // hidden them.
            val wx = containerView.findViewById<LinearLayout>(R.id.llWx)
            addOnClickListener(wx)

            val pyq = containerView.findViewById<LinearLayout>(R.id.llPyq)
            addOnClickListener(pyq)
        }
    }

    /**
     * Tips are shown only when the cache entry exists, tip_allowed is true and the topic has tips.
     * A missing cache entry therefore hides them.
     */
    private fun renderTips(item: Topic) {
        val detail = coterieDetailResponse
        val tips = item.tips
        if (detail != null && detail.tip_allowed && tips != null && tips.isNotEmpty()) {
            containerView.findViewById<LinearLayout>(R.id.tipsBG).let {
                it.visibility = View.VISIBLE
                it.shapeBg(radius = context.dp2pxFloat(6f), color = color(R.color.colorCardBgLevel1))
            }
            // A new TipGridHolder wraps tipRecycler on every render.
            TipGridHolder(containerView.findViewById<RecyclerView>(R.id.tipRecycler)).bindData(tips)
            // The format string receives the tip count first, then the formatted outcome.
            containerView.findViewById<AppCompatTextView>(R.id.tipText).text = String.format(string(R.string.topic_tip_text), item.sum_tip_count, item.sum_tip_outcome.formatIncome())
            containerView.findViewById<LinearLayout>(R.id.tipsBG).setOnClickListener {
                if ((context as AppCompatActivity).redirectToLoginIfNeeded()) {
                    return@setOnClickListener
                }
                // The cast assumes the card is hosted in an AppBaseActivity.
                TipsListActivity.start(context as AppBaseActivity, identifier, item.id, sumTipCount = item.sum_tip_count)
            }
        } else {
            containerView.findViewById<LinearLayout>(R.id.tipsBG).visibility = View.GONE
        }
    }

    /**
     * Matches the full-bind remark path, but it iterates the stored topic's remarks while passing
     * the given item to each view.
     */
    private fun renderRemarks(item: Topic) {
        if (topic.remarks.isEmpty()) {
            containerView.findViewById<LinearLayout>(R.id.punchNoteMark).visibility = View.GONE
        } else {
            containerView.findViewById<LinearLayout>(R.id.punchNoteMark).visibility = View.VISIBLE
            containerView.findViewById<LinearLayout>(R.id.punchNoteMark).removeAllViews()
            topic.remarks.forEach {
                val punchCommentView = PunchCommentView(containerView.context, identifier)
                punchCommentView.bind(item, it,
                        topic.remarks.indexOf(it) != topic.remarks.size - 1, topic.remarks.indexOf(it) > 0)
                containerView.findViewById<LinearLayout>(R.id.punchNoteMark).addView(punchCommentView)
            }
        }
    }

    /**
     * Builds at most two parts. The first is the modified date, added only when updated_ts differs
     * from created_ts. The second is the view and favourite counts, shown to the author or to
     * admin and co_admin. An unedited topic seen by an ordinary non-author gives empty text. When
     * the author id and the member id are both null, the equality holds and the counts are shown.
     */
    private fun renderLastTime(item: Topic) {
        val detailResponse = coterieDetailResponse
        val currentRole = detailResponse?.me?.role
        val isRoot = currentRole == UserRole.admin || currentRole == UserRole.co_admin

        val sb = StringBuilder()
        if (item.updated_ts != item.created_ts) {
            sb.append(String.format(string(R.string.topic_last_modify_date),
                    TimeFormatUtils.formatChatTime(item.updated_ts)))
        }
        if (item.author?.id == coterieDetailResponse?.me?.id || isRoot) {
            sb.append(String.format(string(R.string.viewed),
                    item.views_count, item.favoriteCount))
        }
        containerView.findViewById<AppCompatTextView>(R.id.last_time).text = sb.toString()
    }

    /**
     * llTota follows tip_allowed. llWx and llPyq are shown only for VOTE, CHECK_IN_NOTE and TOPIC
     * types, and are hidden again when the cached space has topic_share false. The visible count
     * then sets the row's width and margins.
     */
    private fun applyActionLayout(item: Topic) {
        val detail = coterieDetailResponse

        val tota = containerView.findViewById<LinearLayout>(R.id.llTota)
        val wx = containerView.findViewById<LinearLayout>(R.id.llWx)
        val pyq = containerView.findViewById<LinearLayout>(R.id.llPyq)
        val actionLayout = containerView.findViewById<LinearLayout>(R.id.actionLayout)

        if (detail != null && detail.tip_allowed) {
            tota.visibility = View.VISIBLE
        } else {
            tota.visibility = View.GONE
        }
        when (item.type) {
            TopicType.VOTE.type, TopicType.CHECK_IN_NOTE.type, TopicType.TOPIC.type -> {
                wx.visibleOrGone(true)
                pyq.visibleOrGone(true)
            }
            TopicType.ACTIVITY.type -> {
                wx.visibleOrGone(false)
                pyq.visibleOrGone(false)
            }
            else -> {
                wx.visibleOrGone(false)
                pyq.visibleOrGone(false)
            }
        }

        val detailResponse = coterieDetailResponse
        if (detailResponse != null) {
            if (detailResponse.space != null && !detailResponse.space!!.topic_share) {
                wx.visibleOrGone(false)
                pyq.visibleOrGone(false)
            }
        }

        // 根据可见按钮数量调整布局
        val viewItemCount = listOf(tota, wx, pyq).sumBy { if (it.visibility == View.VISIBLE) 1 else 0 }
        // One visible button gives a fixed 160dp row with no margins. Two give a full-width row
        // with 15dp on each side. Three give full width with 3dp outer and 5dp inner margins. For
        // example, tips allowed but sharing off gives a count of 1 and a 160dp row. With zero
        // visible, no branch runs and the previous params stay.
        when (viewItemCount) {
            1 -> {
                actionLayout.layoutParams.width = 160f.dp2px()
                (tota.layoutParams as LinearLayout.LayoutParams).let {
                    it.leftMargin = 0
                    it.rightMargin = 0
                }
                (wx.layoutParams as LinearLayout.LayoutParams).let {
                    it.leftMargin = 0
                    it.rightMargin = 0
                }
                (pyq.layoutParams as LinearLayout.LayoutParams).let {
                    it.leftMargin = 0
                    it.rightMargin = 0
                }
            }
            2 -> {
                actionLayout.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                (tota.layoutParams as LinearLayout.LayoutParams).let {
                    it.leftMargin = 15f.dp2px()
                    it.rightMargin = 15f.dp2px()
                }
                (wx.layoutParams as LinearLayout.LayoutParams).let {
                    it.leftMargin = 15f.dp2px()
                    it.rightMargin = 15f.dp2px()
                }
                (pyq.layoutParams as LinearLayout.LayoutParams).let {
                    it.leftMargin = 15f.dp2px()
                    it.rightMargin = 15f.dp2px()
                }
            }
            3 -> {

                actionLayout.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                (tota.layoutParams as LinearLayout.LayoutParams).let {
                    it.leftMargin = 3f.dp2px()
                    it.rightMargin = 5f.dp2px()
                }
                (wx.layoutParams as LinearLayout.LayoutParams).let {
                    it.leftMargin = 5f.dp2px()
                    it.rightMargin = 5f.dp2px()
                }
                (pyq.layoutParams as LinearLayout.LayoutParams).let {
                    it.leftMargin = 5f.dp2px()
                    it.rightMargin = 3f.dp2px()
                }
            }
        }
    }

    /**
     * Inner, so it reads the holder's context, identifier and cached detail at click time.
     */
    inner class PartitionClickListener(
            private val contentSerializable: ContentSerializable,
            private val topic: Topic) : PartitionCallback {
        override fun onPartition(area: Partition?) {
            area ?: return
            if ((context as AppCompatActivity).redirectToLoginIfNeeded()) {
                return
            }
            val detailResponse = coterieDetailResponse
            if (detailResponse != null) {
                // An expired membership stops the click with a renew toast before any permission
                // check.
                if (detailResponse.me != null && detailResponse.me!!.expired) {
                    context.toast(context.string(R.string.try_after_renew_pay))
                    return
                }
            }
            // Only non-preview topics seen by a member reach the permission check; previews and
            // non-members get the join dialog. ViewModelProviders.of scopes the view model to the
            // activity, so every card shares one instance. AreaFeedActivity is opened from the
            // callback given to checkPermissionByName. If the context is not a FragmentActivity,
            // nothing happens.
            if (!topic.preview && coterieDetailResponse?.me != null) {
                (context as? FragmentActivity)?.run {
                    val permissionModel = ViewModelProviders.of(this, PermissionsViewModel.PermissionsViewModelFactory())
                            .get(PermissionsViewModel::class.java)
                    permissionModel.checkPermissionByName(identifier, area.id, Permissions.view_partition.name) {
                        AreaFeedActivity.into(this, identifier, area)
                    }
                }
            } else {
                context.showJoinSpaceDialog(identifier)
            }
        }
    }
}
