/*
 * Bottom-anchored dialog that lists share platforms in up to two horizontal rows and runs the
 * action of the one tapped. configure must be called after construction: it stores the list in
 * shareGroup, splits it with the firstGroup and secondGroup filters, loads each part into its
 * MoreAdapter and shows or hides the second row. Each click listener dismisses the dialog and
 * finds the tapped entry by recomputing the filtered list its adapter holds. It then runs the
 * built-in action for that entry's shareTo name, followed by the entry's customFunction. onCreate
 * sizes the window and pins it to the bottom.
 */
package com.renrorel.german.share

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.qq.launchShare
import com.renrorel.german.utils.share.ShareHelper
import com.renrorel.german.utils.wx.WXShareType
import com.renrorel.german.utils.wx.shareWithWeChat
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

/**
 * The AppBaseActivity is kept in activity and passed to the QQ and Weibo helpers and to the
 * clipboard lookup.
 */
class ShareDialog(context: AppBaseActivity, val shareInfo: ShareInfo) : Dialog(context) {

    val activity: AppBaseActivity = context
    /**
     * Set only by configure; reading it before configure throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var shareGroup: List<CommonSharePlatform>
    /**
     * When true, the first row shows every platform, not just the first group, and
     * firstClickListener indexes that same full list.
     */
    private var showAll = false
    private var firstAdapter = MoreAdapter()
    private var secondAdapter = MoreAdapter()

    init {
        // The no-title feature must be requested before any content is set, so it comes before
        // setContentView.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        // Inflating the layout here lets configure use findViewById before the dialog is shown.
        setContentView(R.layout.widget_share_topic_dialog)

    }

    private val firstClickListener = object : MoreClickListener() {
        override fun onItemClick(
            view: View,
            position: Int
        ) {
            super.onItemClick(view, position)
            // The dialog closes before the share starts, so the share action runs while the sheet
            // is already going away.
            dismiss()
            // position indexes whatever list configure loaded into firstAdapter, and recomputing
            // the filter gives the same order while shareGroup is unchanged. For example, if only
            // A and C of [A, B, C] are in the first group, position 1 is C.
            val platformType = (if (showAll) shareGroup else shareGroup.firstGroup())[position]
            // Dispatch compares the string shareTo with ShareTo enum names; an unmatched name
            // falls to else, and only the custom function runs.
            when (platformType.shareTo) {
                ShareTo.WECHAT.name -> {
                    shareWithWeChat(shareInfo.withShareType(platformType.type))
                }
                // This is the same WeChat call as above, but with WXSceneTimeline as the scene.
                ShareTo.WECHAT_MOMENT.name -> {
                    shareWithWeChat(
                        shareInfo.withShareType(platformType.type),
                        WXShareType.WXSceneTimeline
                    )
                }
                ShareTo.QQ.name -> {
                    launchShare(shareInfo.withShareType(platformType.type), activity)
                }
                ShareTo.WEIBO.name -> {
                    ShareHelper.shareByType(
                        shareInfo.withShareType(platformType.type),
                        activity
                    )
                }
                // IM and BUILD_IMAGES have no built-in action here, so only customFunction runs
                // for them.
                ShareTo.IM.name -> {
                }
                ShareTo.COPY_URL.name -> {
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Puts the raw link on the clipboard as plain text, then confirms with a
                    // toast.
                    clipboard.text = shareInfo.link
                    ToastUtils.show(string(R.string.copy_success))
                }
                ShareTo.BUILD_IMAGES.name -> {
                }
                else -> {
                }
            }
            // 执行自定义函数
            platformType.customFunction.invoke()
        }
    }

    private val secondClickListener = object : MoreClickListener() {
        override fun onItemClick(
            view: View,
            position: Int
        ) {
            super.onItemClick(view, position)
            dismiss()
            // position indexes secondGroup, which is the same list given to secondAdapter in
            // configure.
            val platformType = shareGroup.secondGroup()[position]
            when (shareGroup.secondGroup()[position].shareTo) {
                ShareTo.BUILD_IMAGES.name -> {
                }
                ShareTo.COPY_URL.name -> {
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.text = shareInfo.link
                    ToastUtils.show(string(R.string.copy_success))
                }
                else -> {
                }
            }
            // 执行自定义函数
            platformType.customFunction.invoke()
        }
    }

    fun configure(shareGroup: List<CommonSharePlatform>, showAll: Boolean): ShareDialog {
        this.shareGroup = shareGroup
        this.showAll = showAll
        // More than five platforms shows the second row: six entries show it and five hide it. The
        // count is taken over the whole list, not per group.
        if (shareGroup.size > 5) {
            // 显示第二个
            findViewById<View>(R.id.towLine).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView2).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.towLine).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView2).visibility = View.GONE
        }
        // supportScroll is passed to the view holder as extra data; it is true when the first
        // group has more than five entries.
        firstAdapter.register(
            ShareItemViewHolder::class.java, firstClickListener,
            mapOf("supportScroll" to (shareGroup.firstGroup().size > 5))
        )
        // The first row holds either the full list or only the first-group entries, matching what
        // firstClickListener indexes.
        firstAdapter.loadData(if (showAll) shareGroup else shareGroup.firstGroup())
        firstAdapter.attachTo(findViewById<RecyclerView>(R.id.recyclerView))

        secondAdapter.register(
            ShareItemViewHolder::class.java, secondClickListener,
            mapOf("supportScroll" to (shareGroup.firstGroup().size > 5))
        )
        // The second row always gets only the second-group entries, whatever showAll is.
        secondAdapter.loadData(shareGroup.secondGroup())
        secondAdapter.attachTo(findViewById<RecyclerView>(R.id.recyclerView2))
        // Both rows lay out horizontally; the layout managers are set after attachTo.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recyclerView2).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        findViewById<AppCompatTextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        // Returning this lets the caller chain show() straight after configure.
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The width is the screen width from the screenWidth helper minus dp2px(0f); the height
        // wraps the content.
        window?.setLayout(
            getScreenWidth(activity) - activity.dp2px(0f),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // A transparent window background replaces the default dialog background, so only the
        // inflated layout draws.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // 设置弹窗位于屏幕底部
        window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        window?.setWindowAnimations(R.style.DialogFullScreen)
    }

    companion object {
        /**
         * Keeps entries whose shareTo is in ShareTo.firstGroup(), in input order; duplicates stay,
         * and an empty input gives an empty list.
         */
        fun List<CommonSharePlatform>.firstGroup(): List<CommonSharePlatform> {
            val t = mutableListOf<CommonSharePlatform>()
            this.forEach {
                if (ShareTo.firstGroup().contains(it.shareTo)) {
                    t.add(it)
                }
            }
            return t
        }

        /**
         * This is the same as firstGroup but uses ShareTo.secondGroup(). An entry in neither
         * group appears in neither result.
         */
        fun List<CommonSharePlatform>.secondGroup(): List<CommonSharePlatform> {
            val t = mutableListOf<CommonSharePlatform>()
            this.forEach {
                if (ShareTo.secondGroup().contains(it.shareTo)) {
                    t.add(it)
                }
            }
            return t
        }
    }
}
