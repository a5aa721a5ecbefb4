/*
 * Shows a dialog of share targets, anchored to the bottom of the screen in one or two horizontal
 * rows, and reports the tapped target to a listener. The constructor turns target names into
 * ShareItem entries through shareItemOf and splits them between the two MoreAdapters with
 * filterPrimaryShares and filterSecondaryShares. Each row is bound by ShareItemViewHolder, which
 * dims targets whose app is missing and leaves them unwired. Taps in either row go to the listener
 * given to setListener, held only through a SoftReference, so setListener has to be called after
 * construction and the caller must keep its own reference.
 */
package com.renrorel.german.widget

import com.renrorel.german.R as ViewIds
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.setItems as setData
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.utils.AppInstallChecker
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.logErrorDefaultTag
import java.lang.ref.SoftReference
import com.werb.library.link.LayoutID
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.MoreViewHolder

class ShareTopicDialog(
        ctx: Context,
        shareGroup: List<String> = arrayListOf(),
        shareSpace: Boolean = false,
        showAllShares: Boolean = false):Dialog(ctx){

    private var topRowAdapter: MoreAdapter = MoreAdapter()
    private var bottomRowAdapter: MoreAdapter = MoreAdapter()
    /**
     * A soft reference can be cleared under memory pressure; while it is empty, clicks are dropped
     * silently.
     */
    private var listenerRef: SoftReference<ShareGroupFilter.ShareItemClickListener?> = SoftReference(null)

    init {
        this.window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.widget_share_topic_dialog)
        // The second row and its divider depend on the full shareGroup count, not on how many
        // names filterSecondaryShares keeps for that row.
        if (shareGroup.size > 5) {
            findViewById<View>(ViewIds.id.towLine).visibility = View.VISIBLE
            findViewById<RecyclerView>(ViewIds.id.recyclerView2).visibility = View.VISIBLE
        } else {
            findViewById<View>(ViewIds.id.towLine).visibility = View.GONE
            findViewById<RecyclerView>(ViewIds.id.recyclerView2).visibility = View.GONE
        }
        ("shareGroup.size = " + shareGroup.size).logErrorDefaultTag()
        topRowAdapter.register(ShareGroupFilter.ShareItemViewHolder::class.java, object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                // Ignores positions outside the current list, such as -1.
                if (position < 0 || topRowAdapter.list.size <= position) {
                    return
                }
                val item = topRowAdapter.list[position]
                if (item !is ShareGroupFilter.ShareItem) return
                listenerRef.get()?.onShareSelected(item)
            }
        })
        // With showAllShares the top row takes every name unfiltered, so a name in the secondary
        // group then appears in both rows.
        topRowAdapter.setData((if(showAllShares) shareGroup else shareGroup.filterPrimaryShares()).map { shareItemOf(ctx, it) })
        topRowAdapter.attachTo(findViewById<RecyclerView>(R.id.recyclerView))
        bottomRowAdapter.register(ShareGroupFilter.ShareItemViewHolder::class.java, object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                if (position < 0 || bottomRowAdapter.list.size <= position) {
                    return
                }
                val item = bottomRowAdapter.list[position]
                if (item !is ShareGroupFilter.ShareItem) return
                listenerRef.get()?.onShareSelected(item)
            }
        })
        bottomRowAdapter.setData(shareGroup.filterSecondaryShares().map { shareItemOf(ctx, it) })
        bottomRowAdapter.attachTo(findViewById<RecyclerView>(R.id.recyclerView2))
        findViewById<RecyclerView>(ViewIds.id.recyclerView).layoutManager = LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(ViewIds.id.recyclerView2).layoutManager = LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false)
        findViewById<AppCompatTextView>(ViewIds.id.cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        // The dialog starts with no listener; only a later setListener call makes clicks reach
        // anyone.
        listenerRef = SoftReference<ShareGroupFilter.ShareItemClickListener?>(null)
    }

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Width is the full screen width (a 0dp margin) and height wraps the rows; the default
        // window background is replaced with a transparent one.
        window?.setLayout(getScreenWidth(context) - dp2px(context, 0f), LinearLayout.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        window?.setWindowAnimations(R.style.DialogFullScreen)
    }

    fun setListener(list: ShareGroupFilter.ShareItemClickListener) {
        // Replaces any earlier listener; both rows read this single reference.
        this.listenerRef = SoftReference<ShareGroupFilter.ShareItemClickListener?>(list)
    }

    /**
     * Named companion holding the item model, the row binding and the filters that both rows use.
     */
    companion object ShareGroupFilter {
        class ShareItem(
                val shareTo: String,
                val text: String,
                @DrawableRes val resId: Int,
                val moreIcon: Boolean
        )

        /**
         * The row entry of the share target [name], with the label and icon the other share grid
         * (share.ShareItemViewHolder) shows for it; NULL and targets without one get no label.
         */
        fun shareItemOf(context: Context, name: String): ShareItem {
            val (text, icon) = when (name) {
                ShareTo.WECHAT.name -> R.string.wechat to R.drawable.svg_share_wechat
                ShareTo.WECHAT_MOMENT.name -> R.string.moment to R.drawable.svg_share_moment
                ShareTo.WEIBO.name -> R.string.weibo to R.drawable.svg_share_weibo
                ShareTo.QQ.name -> R.string.qq to R.drawable.svg_share_qq
                ShareTo.IM.name -> R.string.im to R.drawable.svg_share_im
                ShareTo.SAVE_IMAGE.name -> R.string.save to R.drawable.svg_share_download
                ShareTo.COPY_URL.name -> R.string.copy_url to R.drawable.svg_share_copy
                ShareTo.BUILD_IMAGES.name -> R.string.long_pic to R.drawable.svg_share_pic
                ShareTo.MORE.name -> R.string.more to R.mipmap.share_more
                ShareTo.QR_CODE.name -> R.string.build_qr_code to R.drawable.svg_mini_program
                ShareTo.INVITE_FREE.name -> R.string.invite_friend_join to R.drawable.svg_invite_friend_free
                ShareTo.GIVE_VIP.name -> R.string.invite_friend_join_give_vip to R.drawable.svg_vip_icon
                ShareTo.NULL.name -> null to R.drawable.svg_share_im
                else -> null to R.drawable.svg_share_wechat
            }
            /**
             * moreIcon is true only for MORE; it gives that cell a narrower width in
             * ShareItemViewHolder.
             */
            return ShareItem(name, text?.let { context.getString(it) } ?: "", icon, name == ShareTo.MORE.name)
        }

        interface ShareItemClickListener {
            fun onShareSelected(item: ShareItem)
        }

        @LayoutID(R.layout.widget_share_topic_dialog_item)
        class ShareItemViewHolder(view: View): MoreViewHolder<ShareItem>(view) {
            override fun bindData(data: ShareItem, payloads: List<Any>) {
                // A non-empty payload list takes precedence over data; its first element is cast
                // to ShareItem?, so any other payload type throws ClassCastException.
                val recoveryData = when {
                    !payloads.isNullOrEmpty() -> payloads.first() as ShareItem?
                    data != null -> data
                    else -> null
                }
                recoveryData?.let {
                    // Reset first because holders are recycled: a cell dimmed for a missing app
                    // would otherwise keep its 0.4 alpha.
                    containerView.setAlpha(1f)
                    // Sizes cells to a fifth of the screen minus a margin. At 1080px and density
                    // 3, ordinary cells get (1080 - 72) / 5 = 201px and MORE gets (1080 - 156) / 5
                    // = 184px.
                    val width = if (it.moreIcon) (getScreenWidth(containerView.getContext()) - dp2px(52f)).div(5) else (getScreenWidth(containerView.getContext()) - dp2px(24f)).div(5)
                    containerView.layoutParams.apply {
                        this.width = width
                    }
                    when {
                        // A target whose app is missing is dimmed to 0.4 and skips
                        // addOnClickListener, so it is not wired to the row's MoreClickListener.
                        it.shareTo == ShareTo.QQ.name -> {
                            if (!AppInstallChecker.isQqInstalled()) {
                                containerView.setAlpha(0.4f)
                            } else {
                                addOnClickListener(itemView)
                            }
                        }
                        // The invite and VIP targets are checked against WeChat as well.
                        it.shareTo == ShareTo.WECHAT.name ||
                                it.shareTo == ShareTo.WECHAT_MOMENT.name ||
                                it.shareTo == ShareTo.INVITE_FREE.name ||
                                it.shareTo == ShareTo.GIVE_VIP.name -> {
                            if (!AppInstallChecker.isWeChatInstalled()) {
                                containerView.setAlpha(0.4f)
                            } else {
                                addOnClickListener(itemView)
                            }
                        }
                        it.shareTo == ShareTo.WEIBO.name -> {
                            if (!AppInstallChecker.isWeiboInstalled()) {
                                containerView.setAlpha(0.4f)
                            } else {
                                addOnClickListener(itemView)
                            }
                        }
                        else -> {
                            addOnClickListener(itemView)
                        }
                    }
                    // NULL keeps its slot but hides the icon with INVISIBLE rather than GONE,
                    // leaving an empty placeholder in the row.
                    if (it.shareTo == ShareTo.NULL.name) {
                        itemView.isEnabled = false
                        containerView.findViewById<AppCompatImageView>(ViewIds.id.share_image).apply {
                            visibility = View.INVISIBLE
                        }
                    } else {
                        itemView.isEnabled = true
                        val drawable = itemView.context.getSvgDrawable(it.resId)
                        containerView.findViewById<AppCompatImageView>(ViewIds.id.share_image).apply {
                            setImageDrawable(drawable)
                        }
                    }
                    containerView.findViewById<AppCompatTextView>(ViewIds.id.share_text).apply {
                        setText(it.text)
                    }
                }
            }
        }

        /**
         * Keeps input order and duplicates; primaryGroup() is called once per name.
         */
        fun List<String>.filterPrimaryShares(): List<String> {
            val result = arrayListOf<String>()
            for (s in this) {
                if (ShareTo.primaryGroup().contains(s)) result.add(s)
            }
            return result
        }

        /**
         * Same as filterPrimaryShares against secondaryGroup(); a name in neither group shows in
         * no row unless showAllShares puts it in the top one.
         */
        fun List<String>.filterSecondaryShares(): List<String> {
            val result = arrayListOf<String>()
            for (s in this) {
                if (ShareTo.secondaryGroup().contains(s)) result.add(s)
            }
            return result
        }
    }
}
