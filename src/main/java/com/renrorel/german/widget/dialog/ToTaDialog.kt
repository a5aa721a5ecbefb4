/*
 * Shows a bottom sheet where the user picks a TipAmount from a three-column grid, can attach a
 * message and a picture, and pays to send it against a reply or topic identified by targetId.
 * Amounts come from TipConfigStore. The first amount is preselected and the last becomes a custom
 * slot: tapping it opens InputDialog, and a non-"0" value from ToTaViewModel.amountLiveData fills
 * and selects it. The message text and picture are read from the activity-scoped
 * QuickComViewModel, and PermissionsViewModel decides whether the message field is usable. The go
 * button opens PayDialog, whose callback sends the request through ToTaViewModel, and a success
 * event closes this dialog through ToTaSucceedObserver.
 */
package com.renrorel.german.widget.dialog

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.SpannableString
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.renrorel.german.R
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.calcVisibleRect as getViewVisibleRect
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.Topic
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.home.config.TipConfigStore
import com.renrorel.german.ui.home.config.vo.TipAmount
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.QuickComViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.ToTaViewModel
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.glide.GlideOptions
import kotlinx.android.synthetic.main.dialog_tota_item.*
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder
import com.werb.library.link.RegisterItem

/**
 * State here is shared by several callbacks. adapter.list is the only record of which TipAmount is
 * selected, and the lateinit view models are assigned only in onActivityCreated, and only when an
 * activity is present.
 */
class ToTaDialog : BaseFragmentDialog() {

    /**
     * Scoped to this dialog, so each instance starts without a permission result.
     */
    private lateinit var permissionsViewModel: PermissionsViewModel

    /**
     * Scoped to the activity, so the draft text and picture outlive this dialog; onDestroy clears
     * them unless keepComment is true.
     */
    private lateinit var quickComViewModel: QuickComViewModel

    /**
     * Also activity-scoped; onDestroy resets its amount and paying flag so the next dialog starts
     * from "0".
     */
    private lateinit var toTaViewModel: ToTaViewModel

    private lateinit var tvToTaLeaveMsg: TextView

    private lateinit var ivComLocalPic: ImageView

    private lateinit var ivDeleteComPic: View

    /**
     * Its author nickname becomes the title and its partition_id goes to the permission lookup.
     */
    var topic: Topic? = null

    /**
     * When non-null, the pay callback sends to this reply and never to topic.
     */
    var reply: CommentReply? = null

    /**
     * When true, the shared draft survives onDestroy.
     */
    var keepComment = false

    /**
     * Kept so that tapping the go button while it is showing does not open a second one.
     */
    private var payDialog: PayDialog? = null

    /**
     * Passed to permission loading, QuickCommentDialog and the send calls, and captured once at
     * registration as each view holder's identifier.
     */
    var targetId = ""

    /**
     * Its list holds the TipAmount items; selection is changed directly on these objects and then
     * redrawn with notifyDataSetChanged.
     */
    private val adapter = MoreAdapter()

    /**
     * Each creator returns a new, unconfigured dialog; factory returns this companion itself.
     */
    companion object ToTaDialogFactory {
        fun newInstance() = create()
        fun loadDialog() = create()
        val factory: ToTaDialogFactory get() = this

        fun create(): ToTaDialog {

            return ToTaDialog()
        }

        // Draws one grid cell with selection colours, the item image, and a special label for the
        // amount "0".
        class TipAmountViewHolder(convertView: View) : MoreViewHolder<TipAmount>(convertView) {

            /**
             * Filled from the "identifier" entry of the map given to RegisterItem in
             * createContentView.
             */
            @MoreInject("identifier")
            private var identifier: String = ""

            private val context = itemView.context

            override fun bindData(data: TipAmount, payloads: List<Any>) {

                // Selected cells get a 6dp rounded left-to-right two-colour gradient; other cells
                // get a flat rounded background.
                val background =
                    if (data.selected)
                        itemView.context.createGradientDrawable(
                            context.dp2pxFloat(6f),
                            intArrayOf(
                                context.color(R.color.color_DA5E37),
                                Color.parseColor("#F58836")
                            ),
                            GradientDrawable.Orientation.LEFT_RIGHT
                        ) else
                        itemView.context.createGradientDrawable(
                            context.dp2pxFloat(6f),
                            context.color(R.color.colorWindowGreyBg)
                        )

                itemView.background = background

                // Set before the amount check because the "0" branch then overrides it with the
                // accent colour.
                tvToTaAmount.setTextColor(
                    if (data.selected) context.color(R.color.white_card_bg) else
                        context.color(R.color.color_666666)
                )

                // "0" marks the custom slot with no value yet, such as the last item after
                // onActivityCreated; it shows a label at 13dp and hides ivToTaBeiIcon.
                if (data.amount == "0") {

                    tvToTaAmount.text = context.string(R.string.other_tip_amount)
                    tvToTaAmount.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        itemView.context.dp2pxFloat(13f)
                    )
                    ivToTaBeiIcon.visibility = View.GONE
                    tvToTaAmount.setTextColor(context.color(R.color.colorAccent))
                } else {
                    // A real amount uses 15dp text and makes the icon visible again, because a
                    // recycled view may have been hidden by an earlier "0" bind.
                    tvToTaAmount.text = data.amount
                    tvToTaAmount.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        itemView.context.dp2pxFloat(15f)
                    )
                    ivToTaBeiIcon.visibility = View.VISIBLE
                }

                // Loads the item image cropped to a circle.
                Glide.with(context)
                    .load(data.image)
                    .apply(RequestOptions().circleCrop())
                    .into(ivToTaIcon)

                // Lets the click listener given to RegisterItem receive taps on this cell.
                addOnClickListener(itemView)
            }
        }

        // Offsets give the outer edges a full gap and the inner edges half a gap on each side, so
        // neighbouring cells end up one full gap apart. onDrawOver paints those gaps in
        // mSpaceColor, which defaults to transparent.
        class GridSpacingDecoration(
            private val context: Context,
            private val spaceHorizontal: Int,
            private val spaceVertical: Int,
            mSpaceColor: Int = Color.TRANSPARENT
        ) : RecyclerView.ItemDecoration() {

            /**
             * Fill paint for the gaps, configured once in init.
             */
            private val paint = Paint()

            init {
                paint.style = Paint.Style.FILL
                paint.isAntiAlias = true
                paint.color = mSpaceColor
            }

            /**
             * Paints bands over the gaps around each cell. Cells in the first row get a band above
             * and below, and later rows only below. First-column cells get bands on both sides,
             * other columns only on the right, and item 0 also fills the top-left corner square.
             */
            override fun onDrawOver(
                canvas: Canvas,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.onDrawOver(canvas, parent, state)

                // With a layout manager that is not a grid, this is 0, so nothing is drawn.
                val itemCount = parent.layoutManager.let { it as? GridLayoutManager }?.itemCount ?: 0
                val manager = parent.layoutManager as? GridLayoutManager

                (0 until itemCount).forEach {

                    val childView = parent.getChildAt(it) ?: return@forEach

                    val layoutParams = childView.layoutParams as RecyclerView.LayoutParams

                    // Falls back to one column when the manager is not a GridLayoutManager.
                    val spanCount = manager?.spanCount ?: 1
                    val indexInRow = it % spanCount

                    // Edges include margins. right and top are pushed out by one gap, so right -
                    // spaceHorizontal and top + spaceVertical mark the cell edge; bottom2 lets the
                    // left band run through the gap below.
                    val left = childView.left - layoutParams.leftMargin
                    val right = childView.right + layoutParams.rightMargin + spaceHorizontal
                    val top = childView.top - layoutParams.topMargin - spaceVertical
                    val bottom = childView.bottom + layoutParams.bottomMargin
                    val bottom2 = childView.bottom + layoutParams.bottomMargin + spaceVertical

                    // 上
                    if (it < spanCount) {
                        canvas.drawRect(
                            left.toFloat(),
                            top.toFloat(),
                            right.toFloat(),
                            (top + spaceVertical).toFloat(),
                            paint
                        )
                        canvas.drawRect(
                            left.toFloat(),
                            bottom.toFloat(),
                            right.toFloat(),
                            (bottom + spaceVertical).toFloat(),
                            paint
                        )
                    } else {
                        canvas.drawRect(
                            left.toFloat(),
                            bottom.toFloat(),
                            right.toFloat(),
                            (bottom + spaceVertical).toFloat(),
                            paint
                        )
                    }
                    // 左右
                    //是否第一列
                    if (indexInRow == 0) {
                        // Left band of a first-column cell, extended through the gap below so
                        // column gaps meet row gaps.
                        canvas.drawRect(
                            (left - spaceHorizontal).toFloat(),
                            (childView.top - layoutParams.topMargin).toFloat(),
                            (left).toFloat(),
                            bottom2.toFloat(),
                            paint
                        )
                        canvas.drawRect(
                            (right - spaceHorizontal).toFloat(),
                            (childView.top - layoutParams.topMargin).toFloat(),
                            (right).toFloat(),
                            bottom.toFloat(),
                            paint
                        )
                        //如果是第一个item
                        if (it == 0) {
                            // Corner square left of the top band, which starts at left and so does
                            // not cover it.
                            canvas.drawRect(
                                (left - spaceHorizontal).toFloat(),
                                top.toFloat(),
                                (left).toFloat(),
                                (top + spaceVertical).toFloat(),
                                paint
                            )
                        }

                    } else {
                        canvas.drawRect(
                            (right - spaceHorizontal).toFloat(),
                            (childView.top - layoutParams.topMargin).toFloat(),
                            (right).toFloat(),
                            bottom.toFloat(),
                            paint
                        )
                    }

                }
            }

            /**
             * Adds nothing beyond the default; all painting happens in onDrawOver.
             */
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                super.onDraw(c, parent, state)
            }

            /**
             * @param outRect item的上下左右的偏移量
             * @param view 当前item的view
             * @param parent RecyclerView
             * @param state RecyclerView的状态
             */
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)

                // Leaves the offsets at their defaults for layout managers that are not grids.
                val manager = parent.layoutManager as? GridLayoutManager ?: return
                val position = parent.getChildAdapterPosition(view)
                // Example with 3 columns, 6 items and 16px gaps: position 4 is in column 1 and in
                // the last row, since 4/3 and 5/3 are both 1. That gives top 8, bottom 16, left 8
                // and right 8.
                val spanCount = manager.spanCount

                // item在一行中的位置   0、1、2
                val indexInRow = position % spanCount

                //上下间距
                // 如果这个item是第一行的，就将上面的itemOffset设置为句=spaceVertical，下面的为spaceVertical的一半
                if (position < spanCount) {
                    outRect.top = spaceVertical
                    outRect.bottom = spaceVertical / 2
                } else if (position / spanCount == (manager.itemCount - 1) / spanCount) {
                    // 如果这个item是最后一行的，就将上面的itemOffset设置为spaceVertical/2，下面的为spaceVertical
                    outRect.top = spaceVertical / 2
                    outRect.bottom = spaceVertical
                } else {
                    outRect.top = spaceVertical / 2
                    outRect.bottom = spaceVertical / 2
                }

                //左右间距
                //如果这个item在第一列的，就将左面的itemOffset设置为句=spaceHorizontal，右面的为spaceHorizontal的一半
                //如果这个item在最后一列的，就将右面的itemOffset设置为spaceHorizontal，左面的为spaceHorizontal的一半
                if (indexInRow == 0) {
                    outRect.left = spaceHorizontal
                    outRect.right = spaceHorizontal / 2
                } else if (indexInRow == spanCount - 1) {
                    outRect.left = spaceHorizontal / 2
                    outRect.right = spaceHorizontal
                } else {
                    //其他位置左右都为spaceHorizontal的一半
                    outRect.left = spaceHorizontal / 2
                    outRect.right = spaceHorizontal / 2
                }

            }

        }
    }

    /**
     * Makes the window full-width and bottom-anchored with the DialogAnimation style, set at
     * construction.
     */
    init {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        gravity = Gravity.BOTTOM
        windowAnimations = R.style.DialogAnimation
    }

    //界面创建
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // ADJUST_NOTHING keeps the sheet from resizing or panning when the keyboard opens.
        dialog?.window?.let {
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    //View 创建
    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The three lateinit views found here are also used later by observers and listeners.
        val view = inflater.inflate(R.layout.dialog_tota, container, false)
        val dialogRoot = view.findViewById<View>(R.id.dialogToTaRoot)
        val viewDismiss = view.findViewById<View>(R.id.viewDismisss)
        val ivClose = view.findViewById<View>(R.id.toTaClose)
        val tvTitle = view.findViewById<TextView>(R.id.tvToTaTitle)
        val tipList = view.findViewById<RecyclerView>(R.id.recycleToTa)
        val viewInputBg = view.findViewById<View>(R.id.viewInputBg)
        tvToTaLeaveMsg = view.findViewById(R.id.tvToTaLeaveMsg)
        ivComLocalPic = view.findViewById(R.id.ivComLocalPic)
        ivDeleteComPic = view.findViewById(R.id.ivDeleteComPic)
        val btnToTaGo = view.findViewById<View>(R.id.btnToTaGo)
        // Without an activity, none of the grid, adapter or backgrounds is set up.
        activity?.let {
            // The first four values are 10dp and the last four zero; in GradientDrawable's
            // corner-radii order, that rounds only the top corners of the sheet.
            dialogRoot.background =
                it.createGradientDrawable(
                    floatArrayOf(
                        it.dp2pxFloat(10f),
                        it.dp2pxFloat(10f),
                        it.dp2pxFloat(10f),
                        it.dp2pxFloat(10f),
                        0f,
                        0f,
                        0f,
                        0f
                    ),
                    it.color(
                        R.color.colorWindowBg
                    )
                )
            viewInputBg.background = it.createGradientDrawable(
                it.dp2pxFloat(8f),
                it.color(R.color.colorInputBg)
            )
            // Three columns; the decoration reads spanCount from this manager.
            tipList.layoutManager = GridLayoutManager(it, 3)
            tipList.addItemDecoration(
                ToTaDialogFactory.GridSpacingDecoration(
                    it,
                    it.dp2px(16f),
                    it.dp2px(16f)
                )
            )

            // The identifier map is built now, so targetId must be set before this runs; later
            // changes do not reach the view holders.
            adapter.register(
                RegisterItem(
                    R.layout.dialog_tota_item,
                    ToTaDialogFactory.TipAmountViewHolder::class.java,
                    itemListener,
                    mapOf("identifier" to targetId)
                )
            )
            adapter.attachTo(tipList)
        }

        // The title stays unchanged when there is no topic or author.
        topic?.let {
            tvTitle.text = it.getAuthor()?.nickname
        }

        //输入框
        tvToTaLeaveMsg.movementMethod = ScrollingMovementMethod.getInstance()

        // Clearing the file data sends the fileDataLiveData observer into its null branch, which
        // hides both picture views.
        ivDeleteComPic.setOnClickListener {
            quickComViewModel.setFileData(null)
        }
        // Both the dimmed area and the close button use dismissAllowingStateLoss, which does not
        // throw after the state has been saved.
        viewDismiss.setOnClickListener {
            dismissAllowingStateLoss()
        }
        ivClose.setOnClickListener {
            dismissAllowingStateLoss()
        }
        // With no permission result yet, a tap only starts a load, so a second tap is needed. If
        // not authorised it only shows the hint; if authorised it opens QuickCommentDialog in
        // editing mode with the same target, topic and reply.
        tvToTaLeaveMsg.setOnClickListener {

            val permission = permissionsViewModel.permissionResult().value
            if (permission != null) {
                if (!permission.is_authorized) {
                    tvToTaLeaveMsg.hint = string(R.string.no_comment_permission)
                } else {
                    val manager = childFragmentManager
                    val createDialog = QuickCommentDialog.FACTORY.create()
                    createDialog.coterieId = targetId
                    createDialog.setEditing(true)
                    createDialog.topic = topic
                    createDialog.reply = reply
                    createDialog.show(manager, "dialog")
                }
            } else {
                permissionsViewModel.loadPermissions(targetId, topic?.partition_id)
            }
        }
        btnToTaGo.setOnClickListener {

            showPayDialog()
        }
        return view
    }

    /**
     * Finds the selected item and converts its amount with toInt. It stops when the amount is null
     * or 0 or less (for example the custom slot still at "0") or when a pay dialog is already
     * showing. The callback re-reads the selection and the draft at payment time instead of using
     * values captured here.
     */
    private fun showPayDialog() {

        val tipAmount = adapter.list.firstOrNull { (it as? TipAmount)?.selected == true }
        (tipAmount as? TipAmount)?.let { select ->

            var amount = 0

            select.amount?.let { amount = it.toInt() }

            if (amount <= 0)
                return
            if (payDialog?.dialog?.isShowing == true)
                return

            // Each call replaces payDialog, so the field always refers to the latest one.
            payDialog = PayDialog.create()
            payDialog?.run {
                description = string(R.string.pay_dialog_tuo_ta_title)
                onPageError().setPrice(amount)
                // Sends to the reply if one is set and returns; otherwise it sends to the topic,
                // and with neither set nothing is sent. The first amount argument is expense +
                // amountTotal as a string, the second amountTotal alone.
                setOnPayCallback { expense, amountTotal ->

                    val innerSelect =
                        adapter.list.firstOrNull { (it as? TipAmount)?.selected == true }
                    (innerSelect as? TipAmount)?.let { _ ->

                        val content = quickComViewModel.getInputText()
                        // May be null when no picture is attached.
                        val path = quickComViewModel.fileDataLiveData().value
                        reply?.let {

                            val disposable = toTaViewModel.toTaToComment(
                                targetId,
                                it,
                                "${expense + amountTotal}",
                                "$amountTotal",
                                content,
                                path
                            )
                            disposable.bindToFragmentLifecycle(this@ToTaDialog)
                            return@setOnPayCallback
                        }

                        topic?.let {
                            val disposable = toTaViewModel.toTaToTopic(
                                targetId,
                                it,
                                "${expense + amountTotal}",
                                "$amountTotal",
                                content,
                                path
                            )
                            disposable.bindToFragmentLifecycle(this@ToTaDialog)
                        }
                    }
                }
            }
            // Shown as a child of this dialog.
            payDialog?.show(childFragmentManager, "ToTa_Pay")
        }
    }

    //View 创建后
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each emission resets the selection on the same list objects: all are cleared, the first
        // is selected, and the last gets "0" to become the custom slot. For example, amounts 1, 5,
        // 10 become 1 (selected), 5, and the custom slot.
        TipConfigStore.getAmounts().observe(
            this,
            object : Observer<ArrayList<TipAmount>> {
                override fun onChanged(t: ArrayList<TipAmount>?) {
                    t?.let {

                        it.forEach { item ->

                            item.selected = false
                        }
                        it[0].selected = true
                        it[it.size - 1].amount = "0"
                        adapter.loadData(it)
                    }
                }
            }
        )

        // The observers below are registered before loadPermissions at the end, so they are in
        // place when the result arrives.
        activity?.let { activity ->

            permissionsViewModel = ViewModelProviders.of(this).get(PermissionsViewModel::class.java)
            quickComViewModel = ViewModelProviders.of(activity).get(QuickComViewModel::class.java)
            toTaViewModel = ViewModelProviders.of(activity).get(ToTaViewModel::class.java)

            // A null text leaves the field unchanged.
            val quickComObserver = object : Observer<SpannableString> {
                override fun onChanged(string: SpannableString?) {
                    logDebug(this@ToTaDialog.javaClass.simpleName, "quickComViewModel observe mComInputText")

                    string?.let {
                        tvToTaLeaveMsg.text = it
                        return
                    }
                }
            }
            quickComViewModel.commentTextLiveData().observe(this, quickComObserver)

            quickComViewModel.fileDataLiveData().observe(
                this,
                object : Observer<FileData> {
                    override fun onChanged(t: FileData?) {
                        logDebug(this@ToTaDialog.javaClass.simpleName, "quickComViewModel observe mComPicPath")
                        t?.let {
                            if (it.filePath.isNullOrEmpty()) {
                                ivDeleteComPic.visibility = View.GONE
                                ivComLocalPic.visibility = View.GONE
                            } else {
                                ivDeleteComPic.visibility = View.VISIBLE
                                ivComLocalPic.visibility = View.VISIBLE
                                Glide.with(this@ToTaDialog)
                                    .load(Uri.parse("file://" + it.filePath))
                                    .apply(GlideOptions.getErrorOptions())
                                    .into(ivComLocalPic)
                                return
                            }
                        } ?: let {
                            ivDeleteComPic.visibility = View.GONE
                            ivComLocalPic.visibility = View.GONE
                        }
                    }
                }
            )

            // Unauthorised disables the message field and shows the hint; authorised enables it
            // again; null keeps the current state.
            permissionsViewModel.permissionResult().observe(
                this,
                object : Observer<GetPermissionByNameResponse?> {
                    override fun onChanged(response: GetPermissionByNameResponse?) {

                        response?.let {
                            if (!it.is_authorized) {
                                tvToTaLeaveMsg.hint = string(R.string.no_comment_permission)
                                tvToTaLeaveMsg.isEnabled = false
                            } else {
                                tvToTaLeaveMsg.isEnabled = true
                            }
                        }
                    }
                }
            )

            // A non-"0" amount moves the selection to the last item and stores the value there, so
            // "50" makes the custom cell show 50, selected. "0" is ignored, so the reset in
            // onDestroy leaves the grid alone.
            toTaViewModel.amountLiveData()
                .observe(this, object : Observer<String> {

                    override fun onChanged(t: String?) {

                        t?.let { amount ->
                            if (amount != "0") {
                                adapter.list.firstOrNull { (it as? TipAmount)?.selected == true }
                                    ?.let { select ->

                                        (select as? TipAmount)?.selected = false
                                    }

                                val custom = adapter.list[adapter.list.size - 1] as? TipAmount
                                custom?.selected = true
                                custom?.amount = amount
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                })

            // On success, shows a toast and dismisses this dialog.
            toTaViewModel.successLiveData().observe(this, ToTaSucceedObserver(activity, this))

            // A null topic passes a null partition id.
            permissionsViewModel.loadPermissions(targetId, topic?.partition_id)
        }

        // On ACTION_DOWN outside the visible rect of the window's decor view, the keyboard is
        // hidden. Returning false lets the touch continue to its normal handling.
        dialog?.window?.decorView?.setOnTouchListener { view, event ->
            logDebug(QuickCommentDialog::class.java.simpleName, "setOnTouchListener")

            if (event.action == MotionEvent.ACTION_DOWN) {
                val rect = view.getViewVisibleRect()
                logDebug(
                    QuickCommentDialog::class.java.simpleName,
                    "viewVisibleRect=$rect+ event.rawX = ${event.rawX} + event.rawY = ${event.rawY}"
                )

                if (!rect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideKeyboard()
                }
            }
            false
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Closes any open keyboard whenever the dialog returns to the foreground.
        hideKeyboard()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFragment?.onPause()
    }

    override fun onDetach() {
        super.onDetach()
        parentFragment?.onResume()
    }

    /**
     * Both dismiss paths hide the keyboard before closing.
     */
    override fun dismiss() {

        hideKeyboard()
        super.dismiss()
        logDebug(javaClass.simpleName, "onDismiss")
    }

    override fun dismissAllowingStateLoss() {

        hideKeyboard()
        super.dismissAllowingStateLoss()
        logDebug(javaClass.simpleName, "dismissAllowingStateLoss")
    }

    /**
     * Both view models are activity-scoped and outlive this dialog, so their state is reset here.
     * With keepComment true, the draft text and picture are kept for the next dialog.
     */
    override fun onDestroy() {

        if (!keepComment) {
            quickComViewModel.setFileData(null)
            quickComViewModel.setCommentText(SpannableString(""))
        }

        toTaViewModel.amount = "0"
        toTaViewModel.setPaying(false)

        super.onDestroy()
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }

    /**
     * 包含选择打赏金额的viewHolder的点击事件处理.
     */
    private val itemListener = object : MoreClickListener() {
        // The last cell opens a numeric InputDialog instead of being selected. Any other cell
        // takes the selection from the current one; tapping the already selected cell, or having
        // no selection at all, changes nothing. When the custom cell loses the selection, its
        // amount goes back to "0" so it shows its label again.
        override fun onItemClick(view: View, position: Int) {

            super.onItemClick(view, position)

            //最后一项弹出金额输入框
            if (position == (adapter.list.size - 1)) {

                val manager = childFragmentManager
                val createDialog = InputDialog.factory.create()
                createDialog.run {

                    title = string(R.string.other_bei_amout_title)
                    subMsg = string(R.string.other_bei_amout_msg)
                    inputType = InputType.TYPE_CLASS_NUMBER
                    remainderVisible = true
                    show(manager, InputDialog::class.java.simpleName)
                }
            } else {

                // For example, with cell 0 selected, tapping cell 2 clears 0, selects 2 and
                // redraws.
                val customSelected = adapter.list[position] as? TipAmount
                val select = adapter.list.firstOrNull {
                    (it as? TipAmount)?.selected == true
                }

                (select as? TipAmount)?.let {
                    val index = adapter.list.indexOf(it)
                    if (index == position)
                        return
                    it.selected = false
                    if (index == adapter.list.size - 1) {

                        it.amount = "0"
                    }
                    customSelected?.selected = true
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
}
