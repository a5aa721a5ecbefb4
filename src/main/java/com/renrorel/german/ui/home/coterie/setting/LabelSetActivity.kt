/*
 * Shows and edits the pinned labels of one coterie or area: their order, names, unpinning, adding
 * new ones, and two switches for must-pin and allow-custom. onCreate first checks the edit
 * permission, then setupViews wires the toolbar, adapter and drag helper, and loadLabels fills the
 * labels list. The labels list and the adapter rows are kept in step by the fixed offset
 * headerCount, because onPageFinished always puts five header rows before the first label. Each
 * server change updates the labels list and the adapter, then persistLabels writes the list back
 * to AreaDetailStore or SingleCoterieCache. finish posts the final list on EventBus if anything
 * changed.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.AreaDetailStore
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.AreaAddPinnedLabel
import com.renrorel.german.api.request.AreaLabelSet
import com.renrorel.german.api.request.AreaRecordPinnedLabel
import com.renrorel.german.api.request.AreaRenamePinnedLabel
import com.renrorel.german.common.event.Register
import com.renrorel.german.model.Division
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelConfig
import com.renrorel.german.model.Line
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.Role
import com.renrorel.german.model.SettingItemSwitch
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.CoterieRepository
import com.renrorel.german.network.req.LabelRepository
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.LabelList
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.card.LabelItemHolder
import com.renrorel.german.widget.card.CoterieSettingSwitchHolder
import com.renrorel.german.widget.card.SettingItemTitleViewHolder
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.DSLEditDialog
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.extension.findIndexWithTitle as findPosition
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_label_set.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList
import java.util.Collections

/**
 * 置顶标注设置，包括排序、重命名、取消置顶、必选及自定义开关
 *
 */
class LabelSetActivity : AppBaseActivity() {

    /**
     * True while the reorder view is shown; the toolbar edit button flips it and onPageFinished
     * rebuilds the rows to match.
     */
    private var editMode: Boolean = false
    /**
     * Theme color of the coterie space, or 0 when the cache has none; it is passed to the
     * add-label row.
     */
    private var themeColor: Int = 0
    /**
     * Current must-pin switch state; it is read from the store in setupViews and changed only
     * after the server accepts a change.
     */
    private var mustPinned: Boolean = false
    private lateinit var identifier: String
    private lateinit var partition: String
    /**
     * Set by persistLabels; finish posts the list only when this is true.
     */
    private var labelsChanged: Boolean = false

    override fun getRegisterType(): Register {
        return Register.CD
    }

    /**
     * Lazy, so it is first read after onCreate has set identifier; reading it earlier would touch
     * an uninitialized lateinit. It decides whether AreaDetailStore or SingleCoterieCache is the
     * source of truth.
     */
    private val isArea: Boolean by lazy { SingleCoterieCache.instance.getCoterie(identifier)?.isOpenArea() ?: false }

    private val coterieOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    private val adapter = MoreAdapter()

    private val labels = mutableListOf<Label>()

    /**
     * Defaults to true, matching the fallback used when the store has no value.
     */
    private var allowCustomLabel: Boolean = true
    /**
     * Cleared in setupViews when the user lacks permission; rows and switches are then built as
     * not editable and the edit button is hidden.
     */
    private var editable = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_label_set)

        // A missing extra becomes an empty string; launch omits partition when it is null, so
        // coterie screens get an empty partition.
        identifier = intent.getStringExtra(KeyConstants.identifierKey()) ?: ""
        partition = intent.getStringExtra(KeyConstants.partitionKey()) ?: ""

        // Asks the server whether the user may edit pinned labels; the screen is built only after
        // the answer arrives.
        val checkPermissionShip = CoterieRepository.checkPermission(identifier, partition, Permissions.edit_pinned_label.name).applyNetSchedulers()
            .compose(handleResponse(identifier))
            .subscribe({
                // Views are set up before loadLabels because loadLabels calls onPageFinished,
                // which needs the adapter registered and the flags read.
                setupViews(it.is_authorized)
                loadLabels()
            }, {
                //没有权限
                setupViews(false)
            })
        checkPermissionShip.bindToActivityLifecycle(this)
    }

    /**
     * Number of rows that onPageFinished adds before the first label (Division, title, Division,
     * Line, Division). Adapter position p maps to labels[p - 5]; for example position 7 is
     * labels[2].
     */
    private var headerCount = 5

    private fun setupViews(isEdit: Boolean) {

        midTitle.text = string(R.string.label_setting)
        midDesc.text = string(R.string.edit)

        // Without permission the toggle is hidden, so editMode stays false and the read-only
        // layout is used.
        if (!isEdit) {
            editable = false
            midDesc.visibility = View.GONE
        }

        //编辑模式交互
        midDesc.setOnClickListener {
            // Leaving edit mode restores the back icon and sends the new order to the server;
            // entering it removes the back icon so the user must finish with the complete button.
            if (editMode) {
                midDesc.text = string(R.string.edit)
                toolbar.navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
                //退出编辑模式的时候需要增加同步
                pushLabelOrder()
            } else {
                toolbar.navigationIcon = null
                midDesc.text = string(R.string.complete)
            }
            editMode = !editMode
            // Rebuilds every row, because the two modes use different row sets.
            onPageFinished()
        }

        toolbar.navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // Falls back to 0 when the coterie or its theme color is missing.
        themeColor = SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.color() ?: 0

        adapter.userSoleRegister()

        adapter.register(LabelItemHolder::class.java, itemListener, mapOf("identifier" to identifier))
        adapter.register(RegisterItem(R.layout.layout_coterie_setting_title, SettingItemTitleViewHolder::class.java, null, mapOf("identifier" to identifier)))
        adapter.register(RegisterItem(R.layout.layout_coterie_setting_switch, CoterieSettingSwitchHolder::class.java, null, mapOf("identifier" to identifier)))

        adapter.attachTo(recyclerView)

        // Drag works only after this attach; the callback also turns off long-press drag, so drags
        // start from itemListener.
        dragHelper.attachToRecyclerView(recyclerView)

        // Areas read both flags from the area's label settings, coteries from their space; missing
        // values fall back to false for must-pin and true for allow-custom.
        if (isArea) {
            mustPinned = AreaDetailStore.get(partition)?.partition?.label?.must_pinned_label ?: false
            allowCustomLabel = AreaDetailStore.get(partition)?.partition?.label?.allow_custom_label ?: true
        } else {
            mustPinned = SingleCoterieCache.instance.getCoterie(identifier)?.space?.must_pinned_label ?: false
            allowCustomLabel = SingleCoterieCache.instance.getCoterie(identifier)?.space?.allow_custom_label ?: true
        }
    }

    /**
     * Clears the adapter and rebuilds every row from labels and the current flags. The first five
     * rows must stay in this exact count, since headerCount and every position-to-index conversion
     * depend on it.
     */
    private fun onPageFinished() {
        adapter.removeAllData()
        adapter.loadData(Division(color(R.color.colorWindowGreyBg), dp2px(18f)))
        adapter.loadData(SettingItemTitle(getString(R.string.main_navigation), color(R.color.color_4A4A4A), 14f))
        adapter.loadData(Division(color(R.color.colorWindowGreyBg), dp2px(6f)))
        adapter.loadData(Line(2, 0))
        adapter.loadData(Division(color(R.color.colorWindowBg), dp2px(8f)))
        // Read-only layout: the labels, then the add-label row when editable, then the two
        // description titles and two switches. The must-pin switch ends up with exactly ten rows
        // after it, a fact updateMustPinned relies on.
        if (!editMode) {

            labels.forEach {
                adapter.loadData(LabelConfig(it, editMode, editable = editable))
            }

            adapter.loadData(Division(color(R.color.colorWindowBg), dp2px(8f)))
            adapter.loadData(Line(2, 0))

            if (editable) {
                adapter.loadData(
                    Division(
                        color(R.color.colorWindowBg),
                        dp2px(8f)
                    )
                )

                // The add-label row is a LabelConfig built around a placeholder Label with the add
                // text as both of its strings, Role.admin and 0, plus theme settings, so
                // LabelItemHolder draws it.
                adapter.loadData(
                    LabelConfig(
                        label = Label(
                            string(R.string.add_top_label),
                            string(R.string.add_top_label),
                            Role.admin,
                            0
                        ),
                        themeColor = themeColor,
                        editable = editable,
                        themeAvailable = true,
                        defaultThemeColor = SingleCoterieCache.instance.getCoterie(
                            identifier
                        )?.space?.theme_color?.color()
                    )
                )

                adapter.loadData(
                    Division(
                        color(R.color.colorWindowBg),
                        dp2px(8f)
                    )
                )
                adapter.loadData(Line(2, 0))
            }

            //页面下半部分
            adapter.loadData(
                SettingItemTitle(
                    getString(R.string.label_setting_desc),
                    color(R.color.colorAssistText), 13f, 10
                )
            )
            adapter.loadData(Division(color(R.color.colorWindowGreyBg), dp2px(20f)))
            adapter.loadData(Line(2, 0))
            adapter.loadData(
                Division(
                    color(R.color.colorWindowBg),
                    dp2px(8f)
                )
            )
            // The switch is disabled when not editable; its changes come back as
            // AllowPinnedLabelEvent, handled by postMustSelete.
            adapter.loadData(SettingItemSwitch(string(R.string.label_set_must_choice), mustPinned, isEnable = editable))
            adapter.loadData(
                Division(
                    color(R.color.colorWindowBg),
                    dp2px(8f)
                )
            )
            adapter.loadData(Line(2, 0))
            adapter.loadData(
                SettingItemTitle(
                    getString(R.string.label_setting_desc2),
                    color(R.color.colorAssistText),
                    13f,
                    10
                )
            )
            adapter.loadData(Division(color(R.color.colorWindowGreyBg), dp2px(20f)))
            adapter.loadData(Line(2, 0))
            adapter.loadData(
                Division(
                    color(R.color.colorWindowBg),
                    dp2px(8f)
                )
            )
            // Changes to this switch come back as AllowCustomLabelEvent, handled by
            // postAllowCostom.
            adapter.loadData(SettingItemSwitch(string(R.string.label_set_allow), allowCustomLabel, isEnable = editable))
            adapter.loadData(
                Division(
                    color(R.color.colorWindowBg),
                    dp2px(8f)
                )
            )
            adapter.loadData(Line(2, 0))
            adapter.loadData(Division(color(R.color.colorWindowGreyBg), dp2px(26f)))
        } else {
            // Edit layout: label rows appear only when there are at least two, since a single
            // label has nothing to reorder. No switches or add row are shown here.
            if (labels.size > 1) {
                labels.forEach {
                    adapter.loadData(LabelConfig(it, editMode, editable = editable))
                }
            }
            adapter.loadData(Line(2, 0))
            adapter.loadData(Division(color(R.color.colorWindowGreyBg), dp2px(30f)))
        }

    }

    /**
     * Subscriber methods run on the main thread, so they may touch the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun postAllowCostom(event: AllowCustomLabelEvent) {
        updateAllowCustom(event.check)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun postMustSelete(event: AllowPinnedLabelEvent) {
        updateMustPinned(event.check)
    }

    /**
     * Replaces the row whose label has this id, then writes the same label into labels at that row
     * minus headerCount, and saves the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyLabelOwenr(event: IdentifierLabel) {
        event.label?.let {
            val findPosition = adapter.findPosition(it.id)
            adapter.replaceData(findPosition, LabelConfig(it))
            labels[findPosition - headerCount] = it

            persistLabels()
        }
    }

    //拖拽排序
    private val dragHelper =
        ItemTouchHelper(object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                val dragFlags =
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN
                return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

            // Long press is off; a drag starts only from the drag handle through
            // itemListener.onItemTouch.
            override fun isLongPressDragEnabled(): Boolean {
                return false
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Adapter positions are turned into label indices. For example, dragging from row
                // 6 onto row 7 gives from 1 and to 2.
                val fromPosition = viewHolder.adapterPosition - headerCount
                val toPosition = target.adapterPosition - headerCount

                // Rejects targets in the header or footer rows, so a label cannot be moved outside
                // the label block.
                if (toPosition !in 0 until labels.size) {
                    return false
                }

                "fromPosition = $fromPosition  : toPosition = $toPosition".logErrorDefaultTag()
                // Both lists are swapped so that labels and adapter.list keep the same order.
                // labels is what pushLabelOrder later sends; adapter.list is what is drawn.
                Collections.swap(labels, fromPosition, toPosition)
                Collections.swap(adapter.list, headerCount + fromPosition, headerCount + toPosition)
                adapter.notifyItemMoved(fromPosition + headerCount, toPosition + headerCount)
                // Returning false is harmless here, because the move is already applied and
                // announced by the two swaps and notifyItemMoved.
                return false
            }

            // Highlights the dragged label row; clearView removes the highlight when the drag
            // ends.
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                "move".logErrorDefaultTag()
                if (viewHolder is LabelItemHolder) {
                    viewHolder.setHighlighted(true)
                }
                super.onSelectedChanged(viewHolder, actionState)
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                if (viewHolder is LabelItemHolder) {
                    viewHolder.setHighlighted(false)
                }
                "clearView".logErrorDefaultTag()
            }
        })

    private val itemListener = object : MoreClickListener() {
        override fun onItemTouch(
            view: View,
            event: MotionEvent,
            position: Int
        ): Boolean {
            // The drag handle view carries its ViewHolder as its tag; that holder is handed to
            // startDrag.
            if (view.id == R.id.drag) {
                (view.tag as RecyclerView.ViewHolder?)?.let {
                    dragHelper.startDrag(it)
                }
            }
            // Returning false lets the touch continue on to other handlers.
            return false
        }

        override fun onItemClick(view: View, position: Int) {
            when (view.id) {
                R.id.edit -> {
                    //编辑
                    val themeColor = SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.color()
                        ?: color(R.color.colorAccent)
                    DSLEditDialog.create().apply {
                        title = string(R.string.update_label_title)
                        message = string(R.string.update_label_dialog_desc)
                        text = labels[position - headerCount].name
                        textColor = themeColor
                        setSureAction {
                            val newLabelName = it.trim().toString()
                            // Only a changed, trimmed name is posted. UpdateLabelEvent carries the
                            // adapter position, not the label index.
                            if (newLabelName != text) {
                                EventBus.getDefault().post(UpdateLabelEvent(newLabelName, position))
                            }
                        }
                        show(this@LabelSetActivity.supportFragmentManager, DSLEditDialog::class.java.simpleName)
                    }
                }
                R.id.delete -> {
                    //是否取消标注
                    showUnpinDialog(position)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Unpins only after the user confirms in the dialog.
     */
    private fun showUnpinDialog(position: Int) {
        AskDialog.create().apply {
            title = string(R.string.cancel_top_label_confirm)
            sureClick {
                unpinLabel(position)
            }
            show(this@LabelSetActivity.supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }

    /**
     * If the store or cache has no entry, the `?: return` exits before onPageFinished, leaving the
     * adapter empty. Labels are appended, so this must run only once.
     */
    private fun loadLabels() {
        if (isArea) {
            labels.addAll(AreaDetailStore.get(partition)?.pinned_labels ?: return)
        } else {
            labels.addAll(SingleCoterieCache.instance.getCoterie(identifier)?.pinned_labels ?: return)
        }

        onPageFinished()
    }


    /**
     * Sends every label id in the current list order. The local save happens only in the
     * completion callback, after the request succeeds.
     */
    private fun pushLabelOrder() {
        val ids = labels.map {
            it.id
        }
        val recordLabelsOrderShip = LabelRepository.createLabelOrder(identifier, AreaRecordPinnedLabel(ids))
            .applyNetSchedulers()
            .compose(handleResponse(identifier)).subscribe(
                {},
                {}
            ) {
                persistLabels()
            }
        recordLabelsOrderShip.bindToActivityLifecycle(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only accepted results carrying a Label in the "label" extra are handled; anything
            // else is ignored.
            RequestCodes.labelRequestCode() -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                (data?.getSerializableExtra("label") as? Label)?.let {
                    addTopLabel(it)
                }
            }
            else -> {
            }
        }
    }

    //添加顶部标注
    private fun addTopLabel(label: Label) {
        // Creates the pinned label on the server with Role.anyone and the picked label's member
        // ids; the server's returned label is what gets inserted.
        val addPinnedLabelShip = LabelRepository.addPinnedLabel(
            identifier,
            AreaAddPinnedLabel(
                partition,
                label.name,
                Role.anyone.name,
                label.member_ids
            )
        )
            .applyNetSchedulers()
            .compose(handleResponse(identifier))
            .subscribe({ topLabel ->
                insertLabel(topLabel)
            }, {})
        addPinnedLabelShip.bindToActivityLifecycle(this)
    }

    /**
     * Inserts the row right after the last label, at labels.size + headerCount, then appends to
     * labels so both lists match. The order is then pushed, and that push also saves locally.
     */
    private fun insertLabel(label: Label?) {
        label?.let {
            adapter.loadData(
                labels.size + headerCount,
                LabelConfig(it)
            )
            labels.add(it)
            pushLabelOrder()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTopLabel(event: UpdateLabelEvent) {
        val label = labels[event.position - headerCount]
        labels.find {
            it.name == event.name
        }?.let {
            return
        }
        LabelRepository.renamePinnedLabel(identifier, label.id, AreaRenamePinnedLabel(event.name))
            .applyNetSchedulers()
            .compose(handleResponse(identifier))
            .subscribe(
                {},
                {}
            ) {
                label.name = event.name
                labels[event.position - headerCount] = label
                adapter.replaceData(
                    event.position,
                    LabelConfig(
                        label,
                        editMode
                    )
                )
                persistLabels()
            }.bindToActivityLifecycle(this)

    }

    /**
     * Positions past the last label, such as footer rows, are ignored. The row and the list entry
     * are removed only after the server reply, so labels and the adapter stay aligned.
     */
    private fun unpinLabel(position: Int) {
        if (position - headerCount >= labels.size) {
            return
        }
        LabelRepository.unpinTopLabel(
            identifier,
            labels[position - headerCount].id
        ).applyNetSchedulers()
            .compose(handleResponse(identifier))
            .subscribe({
                //移除标注
                adapter.removeData(position)
                labels.removeAt(position - headerCount)
                persistLabels()
            }, { }, { })
            .bindToActivityLifecycle(this)
    }

    /**
     * Marks the list as changed and writes it to the matching store. The area entity is given this
     * activity's own list object, so later edits to labels also show in it.
     */
    private fun persistLabels() {
        labelsChanged = true
        if (isArea) {
            val entity = AreaDetailStore.get(partition) ?: return
            entity.apply {
                pinned_labels = labels
            }
            AreaDetailStore.syncArea(identifier, entity)
        } else {
            val coterie = SingleCoterieCache.instance.getCoterie(identifier) ?: return
            coterie.pinned_labels = labels as ArrayList<Label>
            FeedCoterieCacheWriter.saveCoterieDetail(identifier, coterie)
        }
    }

    /**
     * Turning must-pin on with fewer than three labels is refused: a toast is shown and the switch
     * is reset to off. For example, with two labels and bool true, no request is sent.
     */
    private fun updateMustPinned(bool: Boolean) {
        if (labels.size < 3 && bool) {
            showToast(string(R.string.label_add_least_2))
            // Finds the switch row by its title text, then redraws it unchecked.
            val findPosition = adapter.findPosition(
                string(R.string.label_set_must_choice))
            adapter.replaceData(findPosition, SettingItemSwitch(string(R.string.label_set_must_choice), false, true))
        } else {
            if (isArea) {
                LabelRepository.areaLabelSet(AreaLabelSet(identifier, partition, "must_pinned_label", bool))
                    .applyNetSchedulers()
                    .compose(handleResponse(identifier))
                    .subscribe({
                        // Local state and the store change only when the server reports success;
                        // on failure the switch is redrawn unchecked.
                        if (it.status && isArea) {
                            val entity = AreaDetailStore.get(partition) ?: return@subscribe
                            entity.partition.label.must_pinned_label = bool
                            mustPinned = bool
                            AreaDetailStore.syncArea(identifier, entity)
                        } else if (it.status && !isArea) {
                            val coterie = SingleCoterieCache.instance.getCoterie(identifier) ?: return@subscribe
                            coterie.space?.must_pinned_label = bool
                            mustPinned = bool
                            FeedCoterieCacheWriter.saveCoterieDetail(identifier, coterie)
                        } else if (!it.status) {
                            val findPosition = adapter.findPosition(
                                string(R.string.label_set_must_choice))
                            adapter.replaceData(findPosition, SettingItemSwitch(string(R.string.label_set_must_choice), false, true))
                        }
                    }, {})
                    .bindToActivityLifecycle(this)
            } else {
                // Coterie path: the view model sends the option and returns a success flag.
                coterieOperationViewModel.updateSpaceOptions(identifier, must_pinned_label = bool) { result ->
                    if (result) {
                        SingleCoterieCache.instance.getCoterie(identifier)?.apply {
                            space?.must_pinned_label = bool
                            mustPinned = bool

                            FeedCoterieCacheWriter.saveCoterieDetail(identifier, this)

                            "must_pinned_label success bool = $bool".logErrorDefaultTag()
                        }
                    } else {
                        // Finds the switch by its offset from the end: the read-only layout has
                        // ten rows after the must-pin switch, so it sits at itemCount - 11.
                        adapter.replaceData(adapter.itemCount - 11, SettingItemSwitch(string(R.string.label_set_must_choice), false, true))
                    }
                }
            }
        }
    }

    /**
     * Same flow as updateMustPinned without a minimum label count. A failed request leaves the
     * switch as the user set it, and the stored value is unchanged.
     */
    private fun updateAllowCustom(bool: Boolean) {
        if (isArea) {
            LabelRepository.areaLabelSet(AreaLabelSet(identifier, partition, "allow_custom_label", bool))
                .applyNetSchedulers()
                .compose(handleResponse(identifier))
                .subscribe({
                    if (it.status && isArea) {
                        val entity = AreaDetailStore.get(partition) ?: return@subscribe
                        entity.partition.label.allow_custom_label = bool
                        allowCustomLabel = bool
                        AreaDetailStore.syncArea(identifier, entity)
                    } else if (it.status && !isArea) {
                        val coterie = SingleCoterieCache.instance.getCoterie(identifier) ?: return@subscribe
                        coterie.space?.allow_custom_label = bool
                        allowCustomLabel = bool
                        FeedCoterieCacheWriter.saveCoterieDetail(identifier, coterie)
                    }
                }, {})
                .bindToActivityLifecycle(this)
        } else {
            coterieOperationViewModel.updateSpaceOptions(identifier, allow_custom_label = bool) { result ->
                if (result) SingleCoterieCache.instance.getCoterie(identifier)?.let {
                    it.space?.allow_custom_label = bool
                    allowCustomLabel = bool

                    FeedCoterieCacheWriter.saveCoterieDetail(identifier, it)
                    "allow_custom_label success bool = $bool".logErrorDefaultTag()
                }
            }
        }
    }

    /**
     * Posts the final list before closing, so listeners see the new order, names and removals;
     * nothing is posted when nothing was saved.
     */
    override fun finish() {
        if (labelsChanged){
            EventBus.getDefault().post(LabelList(labels))
        }
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        /**
         * Returns the companion itself, so callers can write launcher.launch(...).
         */
        val launcher: Companion get() = this

        //启动方法
        fun launch(
            activity: Activity,
            identifier: String,
            partition: String? = null
        ) {
            // Opens the screen with a right-to-left slide; partition is added only when given,
            // otherwise onCreate reads an empty string.
            with(Intent(activity, LabelSetActivity::class.java)) {
                putExtra(KeyConstants.identifierKey(), identifier)
                partition?.let {
                    putExtra(KeyConstants.partitionKey(), it)
                }
                activity.startActivity(this)
                activity.overridePendingTransition(
                    R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half
                )
            }
        }
    }
}
