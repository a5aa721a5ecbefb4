/*
 * Shows a sign-in dialog built from a SignInModel: a grid of per-day reward cells, a highlighted
 * summary sentence for the next reward, and a list of extra rule texts. Callers get an instance
 * from create() and then call setIdentifier and setModel before the view is built.
 * createContentView reads those fields once, both to register the two adapters and to compose the
 * summary. The identifier is the key into SingleCoterieCache. When that cache yields a theme
 * color, it tints the summary spans and the cell whose rule_code equals remind_day. Each adapter
 * is registered with a map whose keys match the @MoreInject fields of its view holder, which is
 * how those values reach every bound row.
 */
package com.renrorel.german.widget.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.Spanned.SPAN_EXCLUSIVE_INCLUSIVE
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ItemDecoration
import androidx.recyclerview.widget.RecyclerView.State
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.appendIdentifier as formatTips
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dimen as getDimenPixelSize
import com.renrorel.german.extension.string
import com.renrorel.german.extension.shapeBg as setCornerBackground
import com.renrorel.german.extension.truncate as truncateTips
import com.renrorel.german.model.SignInBean
import com.renrorel.german.model.SignInModel
import com.renrorel.german.model.ThemeColor
import com.renrorel.german.utils.CustomTypefaceSpan
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.widget.GridCenterManager
import com.renrorel.german.widget.SignInIcon
import com.werb.library.MoreViewHolder
import com.werb.library.MoreAdapter
import com.werb.library.annotation.MoreInject
import com.werb.library.link.RegisterItem

class SignInDialog : BaseFragmentDialog() {

    private var title: String? = null
    /**
     * Key for SingleCoterieCache lookups and for formatTips. Wherever it is handed on, null is
     * replaced by an empty string.
     */
    private var identifier: String? = null
    /**
     * Supplies the cells, the summary and the extra tips. When it is null, no data is loaded and
     * the layout's static content stays as inflated.
     */
    private var model: SignInModel? = null

    private val iconAdapter = MoreAdapter()
    private val regularTipsAdapter = MoreAdapter()

    init {
        // The dialog width is the screen width minus 16dp converted to pixels, so it stays
        // slightly narrower than the screen.
        width = MyApp.instance.getScreenWidth() - MyApp.instance.dp2px(16.toFloat())
        backgroundEnabled = true
    }

    /**
     * Takes effect only if called before the view is created, because the value is copied into the
     * adapter maps and the summary inside createContentView.
     */
    fun setIdentifier(identifier: String?) {
        this.identifier = identifier
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    /**
     * Like setIdentifier, this must be called before the view is built; a later call does not
     * refresh a dialog already on screen.
     */
    fun setModel(model: SignInModel?) {
        this.model = model
    }

    @SuppressLint("SetTextI18n")
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val contentView = inflater.inflate(R.layout.dialog_sign_in, container, false)

        val dialogSignInRoot = contentView.findViewById<View>(R.id.dialogSignInRoot)
        val rvSignInIcon = contentView.findViewById<RecyclerView>(R.id.rvSignInIcon)
        val tvSignInTips = contentView.findViewById<AppCompatTextView>(R.id.tvSignInTips)
        val rvSignInRegularTips = contentView.findViewById<RecyclerView>(R.id.rvSignInRegularTips)
        val ivCloseSignIn = contentView.findViewById<View>(R.id.ivCloseSignIn)

        dialogSignInRoot.setCornerBackground(attachedContext.dp2px(8.toFloat()),
                attachedContext.color(R.color.colorWindowBg))

        rvSignInRegularTips.setCornerBackground(attachedContext.dp2px(8.toFloat()),
                attachedContext.color(R.color.colorWindowGreyBg))

        rvSignInIcon.setLayoutManager(GridCenterManager(attachedContext, 4))
        // These map values are injected into SignInIconViewHolder. remind_day is the day code a
        // signed cell must equal to be highlighted. Nulls become empty strings because the
        // injected fields are non-null Strings.
        iconAdapter.register(RegisterItem(R.layout.view_sign_in_icon, SignInIconViewHolder::class.java,
                null, mapOf("identifier" to (identifier ?: ""),
                "remind_day" to (model?.remind_serial?.remind_day ?: ""))))
        iconAdapter.attachTo(rvSignInIcon)

        rvSignInRegularTips.setLayoutManager(LinearLayoutManager(attachedContext))
        rvSignInRegularTips.addItemDecoration(object : ItemDecoration() {

            private val spacing: Int = attachedContext.getDimenPixelSize(R.dimen.dimen_21)

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildAdapterPosition(view)
                if (parent.layoutManager is GridCenterManager) {
                    val layoutManager = parent.layoutManager as GridCenterManager?
                    val itemCount = layoutManager!!.getItemCount()
                    val itemNum = layoutManager.getSpanCount()
                    if (position < itemNum) {
                        // top edge
                        outRect.top = 0
                        outRect.bottom = spacing / 2
                    } else if (position / itemNum == (itemCount - 1) / itemNum) {
                        // bottom edge
                        outRect.top = spacing / 2
                        outRect.bottom = 0
                    } else {
                        outRect.top = spacing / 2
                        outRect.bottom = spacing / 2
                    }
                }
            }
        })
        regularTipsAdapter.register(RegisterItem(R.layout.view_sign_in_regular_tips, RegularTipsViewHolder::class.java,
                null, mapOf("identifier" to (identifier ?: ""))))
        regularTipsAdapter.attachTo(rvSignInRegularTips)
        // Every tips row gets 10dp left, right and top offsets. Only the last row also gets a 6dp
        // bottom, so rows sit 6dp apart with 6dp below the final one. With three tips, rows 0 and
        // 1 get bottom 0 and row 2 gets bottom 6dp. No offsets are set while the list has no
        // adapter.
        rvSignInRegularTips.addItemDecoration(object : ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
                super.getItemOffsets(outRect, view, parent, state)
                parent.adapter?.apply {
                    val position = parent.getChildAdapterPosition(view)
                    if (position == itemCount - 1) {
                        outRect.set(attachedContext.dp2px(10.toFloat()), attachedContext.dp2px(6.toFloat()),
                                attachedContext.dp2px(10.toFloat()), attachedContext.dp2px(6.toFloat()))
                    } else {
                        outRect.set(attachedContext.dp2px(10.toFloat()), attachedContext.dp2px(6.toFloat()),
                                attachedContext.dp2px(10.toFloat()), attachedContext.dp2px(0.toFloat()))
                    }
                }
            }
        })

        ivCloseSignIn.setOnClickListener {
            // Dismissal allows state loss, so closing works even after the host has saved its
            // state.
            dismissAllowingStateLoss()
        }

        model?.apply {
            // A null serials list leaves the icon grid empty.
            serials?.let {
                iconAdapter.loadData(it)
            }
            remind_serial?.let {rs ->
                val remindDay = rs.remind_day ?: ""
                val remindSuffer = rs.remind_suffer
                val remindUVW = rs.remind_uvw
                // Fills the exp template with the day and the signed exp amount. The money
                // sentence is appended only for a positive remind_uvw. For example, day "7", exp
                // 10 and uvw 0 give just the exp sentence with "7" and "+10"; with uvw 3, the
                // money template filled with "+3" follows it.
                val str = formatTips(attachedContext.string(R.string.sign_in_tips_exp), identifier).format(
                        remindDay, "+$remindSuffer") + (if (remindUVW <= 0) "" else
                    attachedContext.string(R.string.sign_in_tips_money).format("+$remindUVW"))

                //处理区间
                val espanStr = SpannableString(str)
                // The font may come back null; then the spans below apply only color and size,
                // without the custom typeface.
                val typeface = ResourcesCompat.getFont(MyApp.instance, R.font.gotham_medium)

                // Each highlighted piece is located by searching the finished string and gets
                // color, dimen_18 size and, if loaded, the typeface. A begin index of -1 (not
                // found), or 0 as returned for an empty remindDay, fails the > 0 test and is left
                // plain.
                val callback: ((themeColor: ThemeColor) -> Unit) = { themeColor ->
                    val beginIndex = str.indexOf(remindDay, startIndex = 0)
                    val endIndex = str.indexOf(remindDay, startIndex = 0) + remindDay.length
                    if (beginIndex > 0 && endIndex > 0) {
                        espanStr.setSpan(ForegroundColorSpan(themeColor.color()), beginIndex, endIndex, SPAN_EXCLUSIVE_EXCLUSIVE)
                        espanStr.setSpan(AbsoluteSizeSpan(attachedContext.getDimenPixelSize(R.dimen.dimen_18)), beginIndex, endIndex, SPAN_EXCLUSIVE_EXCLUSIVE)
                        if (typeface != null) {
                            espanStr.setSpan(CustomTypefaceSpan(typeface), beginIndex, endIndex, SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }

                    val beginIndexExp = str.indexOf("+$remindSuffer", startIndex = 0)
                    val endIndexExp = str.indexOf("+$remindSuffer", startIndex = 0) + "+$remindSuffer".length
                    if (beginIndexExp > 0 && endIndexExp > 0) {
                        espanStr.setSpan(ForegroundColorSpan(themeColor.color()), beginIndexExp, endIndexExp, SPAN_EXCLUSIVE_EXCLUSIVE)
                        espanStr.setSpan(AbsoluteSizeSpan(attachedContext.getDimenPixelSize(R.dimen.dimen_18)), beginIndexExp, endIndexExp, SPAN_EXCLUSIVE_EXCLUSIVE)
                        if (typeface != null) {
                            espanStr.setSpan(CustomTypefaceSpan(typeface), beginIndexExp, endIndexExp, SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }

                    if (remindUVW > 0) {
                        // lastIndexOf targets the money part, which is appended last. If exp and
                        // uvw are both 5, "+5" occurs twice and the last match is the money
                        // amount, not the exp one.
                        val beginIndexUVW = str.lastIndexOf("+$remindUVW")
                        val endIndexUVW = str.lastIndexOf("+$remindUVW") + "+$remindUVW".length
                        if (beginIndexUVW > 0 && endIndexUVW > 0) {
                            espanStr.setSpan(ForegroundColorSpan(themeColor.color()), beginIndexUVW, endIndexUVW, SPAN_EXCLUSIVE_EXCLUSIVE)
                            espanStr.setSpan(AbsoluteSizeSpan(attachedContext.getDimenPixelSize(R.dimen.dimen_18)), beginIndexUVW, endIndexUVW, SPAN_EXCLUSIVE_EXCLUSIVE)
                            if (typeface != null) {
                                espanStr.setSpan(CustomTypefaceSpan(typeface), beginIndexUVW, endIndexUVW, SPAN_EXCLUSIVE_INCLUSIVE)
                            }
                        }
                    }
                }
                // The spans are applied only when the cached coterie for the identifier has a
                // theme color; otherwise the sentence is shown unstyled.
                SingleCoterieCache.instance.getCoterie(identifier ?: "").apply {
                    this?.space?.theme_color?.let(callback)
                }
                // let runs the callback synchronously, so any spans are already on espanStr when
                // it is assigned.
                tvSignInTips.text = espanStr
            }
            // Collects the description of each addition, skipping null ones, in list order.
            val s = arrayListOf<String>()
            additions?.forEach { addition ->
                addition.description?.let { str ->
                    s.add(str)
                }
            }
            // Loaded even when empty, for example when additions is null.
            regularTipsAdapter.loadData(s)
        }

        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object {

        /**
         * The returned dialog still needs setIdentifier and setModel before it is shown.
         */
        fun create(): SignInDialog {
            return SignInDialog()
        }

        /**
         * Binds one SignInBean per grid cell. It shows exp and money amounts only when they are
         * positive, and it uses theme colors only for the signed cell matching remind_day.
         */
        class SignInIconViewHolder(itemView: View) : MoreViewHolder<SignInBean>(itemView) {

            private val context = itemView.context

            /**
             * Injected from the "identifier" entry of the map registered for view_sign_in_icon.
             */
            @MoreInject("identifier")
            private var identifier: String = ""

            /**
             * Injected from the "remind_day" entry; it is compared with each cell's rule_code.
             */
            @MoreInject("remind_day")
            private var remindDay: String = ""

            override fun bindData(data: SignInBean, payloads: List<Any>) {
                // Updates that carry payloads are ignored, so only full binds change the cell.
                if (payloads.isNotEmpty()) {
                    return
                }

                // suffer_num of zero or below hides both the exp value and its label; a positive
                // value shows them again for a recycled view.
                if (data.suffer_num <= 0) {
                    itemView.findViewById<AppCompatTextView>(R.id.tvSignInExp).visibility = View.GONE
                    itemView.findViewById<AppCompatTextView>(R.id.tvSignInExpTips).visibility = View.GONE
                } else {
                    itemView.findViewById<AppCompatTextView>(R.id.tvSignInExp).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.tvSignInExpTips).visibility = View.VISIBLE
                }
                if (data.uvw_conch_num <= 0) {
                    itemView.findViewById<AppCompatTextView>(R.id.tvSignInMoney).visibility = View.GONE
                    itemView.findViewById<AppCompatTextView>(R.id.tvSignInMoneyTips).visibility = View.GONE
                } else {
                    itemView.findViewById<AppCompatTextView>(R.id.tvSignInMoney).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.tvSignInMoneyTips).visibility = View.VISIBLE
                }
                // The day label is rule_code followed by the localized day word.
                itemView.findViewById<AppCompatTextView>(R.id.tvSignInDays).text = data.rule_code + context.string(R.string.day)
                itemView.findViewById<AppCompatTextView>(R.id.tvSignInExp).text = "+${data.suffer_num}"
                itemView.findViewById<AppCompatTextView>(R.id.tvSignInMoney).text = "+${data.uvw_conch_num}"

                itemView.findViewById<AppCompatTextView>(R.id.tvSignInExpTips).let { view ->
                    view.text = formatTips(view.text.toString(), identifier).truncateTips(3)
                }

                //区间显示时需要识别不同状态
                if (data.is_sign && data.rule_code == remindDay) {
                    // The cell and its SignInIcon background take the coterie theme color, with
                    // the background built from three variants of that color.
                    SingleCoterieCache.instance.getCoterie(identifier).apply {
                        this?.space?.theme_color?.let {
                            itemView.findViewById<AppCompatTextView>(R.id.tvSignInDays).setTextColor(it.color())
                            itemView.findViewById<AppCompatTextView>(R.id.tvSignInExp).setTextColor(it.color())
                            itemView.findViewById<AppCompatTextView>(R.id.tvSignInExpTips).setTextColor(it.color())
                            itemView.findViewById<AppCompatTextView>(R.id.tvSignInMoney).setTextColor(it.color())
                            itemView.findViewById<AppCompatTextView>(R.id.tvSignInMoneyTips).setTextColor(it.color())
                            itemView.findViewById<SignInIcon>(R.id.ivSignBg).setColors(it.color("00"), it.color("12"), it.color("40"))
                        }
                    }
                } else {
                    // Every other cell resets its texts and background to the neutral assist
                    // colors, so recycled cells lose an earlier highlight.
                    itemView.findViewById<AppCompatTextView>(R.id.tvSignInDays).setTextColor(context.color(R.color.colorAssistText))
                    itemView.findViewById<AppCompatTextView>(R.id.tvSignInExp).setTextColor(context.color(R.color.colorAssistText))
                    itemView.findViewById<AppCompatTextView>(R.id.tvSignInExpTips).setTextColor(context.color(R.color.colorAssistText))
                    itemView.findViewById<AppCompatTextView>(R.id.tvSignInMoney).setTextColor(context.color(R.color.colorAssistText))
                    itemView.findViewById<AppCompatTextView>(R.id.tvSignInMoneyTips).setTextColor(context.color(R.color.colorAssistText))
                    itemView.findViewById<SignInIcon>(R.id.ivSignBg).setColors(color(R.color.black_text_0), color(R.color.color_01000000), color(R.color.colorLineBg))
                }

                // The reward icon is fully opaque for signed days and 0.4 alpha otherwise. When
                // money is present it uses the combined drawable at dimen_30 height; otherwise it
                // uses the exp-only drawable at dimen_36.
                itemView.findViewById<AppCompatImageView>(R.id.ivSignExpIcon).apply {
                    val alpha = if (data.is_sign) {
                        1.0f
                    } else {
                        0.4f
                    }
                    this.alpha = alpha
                    setBackgroundResource(if (data.uvw_conch_num > 0) R.drawable.ic_sign_in_money_and_exp else R.drawable.ic_sign_in_exp)
                    layoutParams?.apply {
                        layoutParams.height = if (data.uvw_conch_num > 0) {
                            context.getDimenPixelSize(R.dimen.dimen_30)
                        } else {
                            context.getDimenPixelSize(R.dimen.dimen_36)
                        }
                    }
                }
            }
        }

        /**
         * Shows one addition description per row as plain text.
         */
        class RegularTipsViewHolder(itemView: View) : MoreViewHolder<String>(itemView) {

            private val context = itemView.context

            @MoreInject("identifier")
            private var identifier: String = ""

            override fun bindData(data: String, payloads: List<Any>) {
                // As in the icon holder, binds that carry payloads leave the row unchanged.
                if (payloads.isNotEmpty()) {
                    return
                }

                itemView.findViewById<AppCompatTextView>(R.id.tvRegularTipsText).let {
                    it.text = data
                }
            }
        }
    }
}
