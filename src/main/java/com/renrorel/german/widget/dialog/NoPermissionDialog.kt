/*
 * Shows a permission-denied message with an optional list of rule strings and an action button,
 * for a NoPermission that the caller sets with setPermission before showing. createContentView
 * only inflates the layout. onViewCreated builds the rounded background, registers RuleViewHolder
 * and attaches the adapter with a spacing decoration. onActivityCreated then fills the title,
 * rules and button from the permission. Views are reached through Kotlin synthetic properties, so
 * this wiring depends on the view already existing.
 */
package com.renrorel.german.widget.dialog

import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.graphics.drawable.GradientDrawable
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.request.NoPermission
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.dialog_no_permission.*
import kotlinx.android.synthetic.main.item_dialog_no_permission.*

class NoPermissionDialog : BaseFragmentDialog() {

    private val adapter = MoreAdapter()
    private var permission: NoPermission? = null

    init {
        // Screen width minus a 44dp margin on each side, e.g. a 1080px-wide screen at density 3
        // gives 1080 - 264 = 816px.
        width = MyApp.instance.getScreenWidth() - MyApp.instance.dp2px(44f * 2)
    }

    fun setPermission(permission: NoPermission?) {
        this.permission = permission
    }

    /**
     *  createContentView(inflater, parent, savedInstanceState)是我们通过布局生成器将布局文件R.layout.dialog_no_permission加载成一个view,
     *  重写他的作用是告诉BaseFragmentDialog，我们要加载的是这个布局。
     */
    override fun createContentView(
        inflater: LayoutInflater,
        parent: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_no_permission, parent, false)
    }

    /**
     * 初始化recycleView相关属性
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        noPermissionBg.background = requireContext().createGradientDrawable(
            dp2pxFloat(8f), color(R.color.white_card_bg))
        adapter.register(RegisterItem(R.layout.item_dialog_no_permission, RuleViewHolder::class.java))
        adapter.attachTo(rvNoPermission)
        rvNoPermission.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // Position 0 gets 19dp above and 6dp below, the last item 6dp above only, and the
                // others 6dp on both sides, so neighbours end up 12dp apart. A single item is
                // position 0, so it takes the first-item offsets, including the 6dp bottom.
                val childAdapterPosition = parent.getChildAdapterPosition(view)
                if (childAdapterPosition == 0) {
                    outRect.set(0, dp2px(19f), 0, dp2px(6f))
                } else if (childAdapterPosition == adapter.itemCount - 1) {
                    outRect.set(0, dp2px(6f), 0, 0)
                } else {
                    outRect.set(0, dp2px(6f), 0, dp2px(6f))
                }

            }
        })
    }

    /**
     * setOnClickListener//点击事件
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a permission, only the close button is wired and the title, list and action
        // button keep their layout defaults.
        permission?.let {
            tvTitle.text = it.msg
            val ruleList = it.rule_list
            // With no rules, the title gets 16dp side margins and centered text in place of a
            // list; the as? cast skips the margins if the params are not MarginLayoutParams.
            if (ruleList.isNullOrEmpty()) {
                (tvTitle.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
                    leftMargin = dp2px(16f)
                    rightMargin = dp2px(16f)
                }
                tvTitle.gravity = Gravity.CENTER
            } else {
                adapter.loadData(ruleList)
            }
            tvNoPermissionGo.text = it.btn_text
            // The listener holds the permission and this dialog so it can start the member detail
            // screen from the dialog's activity.
            tvNoPermissionGo.setOnClickListener(NoPermissionClickListener(it,this))
        }
        // dismissAllowingStateLoss does not throw if the host's state has already been saved.
        ivClose.setOnClickListener { dismissAllowingStateLoss() }
    }

    companion object {
        fun newInstance() = create()

        fun create(): NoPermissionDialog {
            val fragment = NoPermissionDialog()
            return fragment
        }

        /**
         * 规则详情适配器
         */
        class RuleViewHolder(containerView: View) : MoreViewHolder<String>(containerView) {
            override fun bindData(data: String, payloads: List<Any>) {
                viewRuleDot.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(color(R.color.color_B7B7B7))
                }
                tvRuleText.text = data
            }
        }
    }
}
