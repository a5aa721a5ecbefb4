package com.renrorel.german.ui.editor

import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.getString3
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType
import com.renrorel.german.ui.common.AtUserActivity
import com.renrorel.german.ui.common.photopicker.data.AddLabelModel
import com.renrorel.german.ui.editor.label.AddLabelViewHolder
import com.renrorel.german.ui.editor.label.LabelViewHolder
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.ui.home.coterie.setting.AddLabelEvent
import com.renrorel.german.utils.LabelPermissions
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.FlowLayoutManager
import com.renrorel.german.widget.LabelFrame
import kotlinx.coroutines.CoroutineScope
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class AbsEditorActivity : AbsKeyBoardActivity(),
    KoalaRichEditorView.Callbacks.EditorItemListener,
    KoalaRichEditorView.Callbacks.EditorActionCallback,
    KoalaRichEditorView.Callbacks.EditorStateCallback,
    KoalaRichEditorView.Callbacks.EditorContentCallback,
    KoalaRichEditorView.Callbacks.EditorMediaCallback,
    KoalaRichEditorView.Callbacks.EditorSaveCallback, CoroutineScope {

    private val imageDialog by lazy { createImageDialog() }
    private val videoDialog by lazy { createVideoDialog() }
    private val videoFailedDialog by lazy { createVideoFailedDialog() }
    private var cursorPosition: Int = 0
    private var lastCursorEnd: Int = 0
    private var htmlVideoIndex: Int = 0
    private var audioIndex: Int = 0
    private var audioCount: Int = 0
    private var linkIndex: Int = 0
    private val audioDialog by lazy { createAudioDialog() }
    private val audioRecordDialog by lazy { createAudioRecordDialog() }
    private val labelAdapter by lazy { createLabelAdapter() }

    private val addLabelClickListener: View.OnClickListener = addLabelClickListener()

    private val imageAdapter = createImageAdapter()

    companion object {
        private var labelType = 0
        private var audioTestStatus = 0
        private var audioFailCount = 0
        private var maxTextLength = 0
    }

    private val addLabelAdapter = createAddLabelAdapter()

    private val labelItemDecoration: RecyclerView.ItemDecoration = createLabelItemDecoration()

    private val bottomItemDecoration: RecyclerView.ItemDecoration = createBottomItemDecoration()

    protected fun checkTextLimit() {
        // Compares against the shared limit in the companion object. It starts at 0, so until set,
        // any text triggers the toast.
        if (findViewById<KoalaRichEditorView>(ViewIds.Id.editor).charactersCount > maxTextLength) {
            val tip = String.format(
                this.getString3(R.string.editor_max_text_limit),
                maxTextLength.toString()
            )
            ToastUtils.showToast(this, tip)
        }
    }

    protected fun tintIcon(imageView: ImageView, color: Int) {
        DrawableCompat.setTint(imageView.drawable, ActivityCompat.getColor(this, color))
    }

    protected fun openAtUserPage() {
        AtUserActivity.Launcher.start(
            this,
            RequestCodes.atUserRequestCode(),
            getCoterie3(),
            RequestCodes.atUserResultCode()
        )
    }

    private var coterie: Any? = null

    /**
     * Every post uses the same delay value of 0. The inserts and the final loading(false) run in
     * posting order on the editor's queue, so loading is hidden only after all inserts.
     */
    protected fun insertContents(b: Boolean) {
        loading(true)
        var delay = 0L
        tags.forEach {
            findViewById<KoalaRichEditorView>(ViewIds.Id.editor).postDelayed({
                insertContent(it, b, delay)
            }, delay)
        }
        findViewById<KoalaRichEditorView>(ViewIds.Id.editor).postDelayed({
            loading(false)
        }, delay)
    }

    override fun showImageDialog(selectionEnd: Int) {
        // 图片
        this.cursorPosition = selectionEnd
        updateWindowFlags()
        getImageDialog2().show(supportFragmentManager, "imageDialog")
    }

    override fun showVideoDialog(selectionEnd: Int) {
        this.lastCursorEnd = selectionEnd
        updateWindowFlags()
        getVideoDialog2().show(supportFragmentManager, "videoDialog")
    }

    override fun showHtmlVideoDialog(selectionEnd: Int) {
        this.htmlVideoIndex = selectionEnd
        updateWindowFlags()
        getHtmlVideoDialog2().show(supportFragmentManager, "html_videoDialog")
    }

    override fun showAudioDialog(selectionEnd: Int) {
        audioIndex = selectionEnd
        updateWindowFlags()
        getAudioDialog2().show(supportFragmentManager, "audioDialog")
    }

    override fun showFileDialog(selectionEnd: Int) {
        audioCount = selectionEnd
        updateWindowFlags()
        clearFloatAudio().show(supportFragmentManager, "file")
    }

    override fun showLinkDialog(selectionEnd: Int) {
        linkIndex = selectionEnd
        updateWindowFlags()
        getLinkDialog2().show(supportFragmentManager, "linkDialog")
    }

    /**
     * Stores the type in the companion object, so the value is shared by every editor activity
     * instance.
     */
    protected fun initLabel(type: Int = 5) {
        labelType = type
        updateLabelLayout()

        with(getListAdapter()) {
            a(
                LabelViewHolder::class.java,
                imageAdapter,
                mapOf("identifier" to (getCoterie3()?.identifier ?: "")
                )
            )
            a(
                AddLabelViewHolder::class.java,
                addLabelAdapter
            )
            a(findViewById<RecyclerView>(ViewIds.Id.recycle_labels))
            // The add-label entry is appended only when the coterie allows custom labels, and it
            // is seeded with the current item count.
            if (getCoterie3()?.allow_custom_label == true) {
                b(AddLabelModel(itemCount))
            }
        }

        loadPinnedLabels()
        findViewById<RelativeLayout>(ViewIds.Id.labelUpLayout).setOnClickListener {
            triggerP(this)
        }
    }

    /**
     * Acts as a toggle. The current layout manager decides the mode, and the code switches to the
     * other one, so each call flips between the single horizontal row and the multi-line flow.
     */
    private fun updateLabelLayout() {
        val isHorizontalLabel = findViewById<RecyclerView>(ViewIds.Id.recycle_labels)
            .layoutManager is LinearLayoutManager
        if (isHorizontalLabel) {
            findViewById<LabelFrame>(ViewIds.Id.recycleLabelLayout).setPadding(
                0, 0, dp2px(this, 13f).toInt(), 0
            )
            findViewById<AppCompatImageView>(ViewIds.Id.ivDropDown).animate()
                .rotation(0F).setDuration(100).start()
            findViewById<RecyclerView>(ViewIds.Id.recycle_labels).apply {
                layoutManager =
                    FlowLayoutManager().apply {
                        // The flow layout is capped at five and a half lines, so a half-shown row
                        // hints that there is more to scroll.
                        maxLines(5.5f)
                        maxItemSpace(dp2px(this@AbsEditorActivity, 10f))
                        minItemSpace(dp2px(this@AbsEditorActivity, 10f))
                    }
            }
            // Each mode has its own decoration. The other mode's decoration is removed before
            // adding this one, so spacing is never doubled.
            findViewById<RecyclerView>(ViewIds.Id.recycle_labels).removeItemDecoration(
                labelItemDecoration
            )
            findViewById<RecyclerView>(ViewIds.Id.recycle_labels).addItemDecoration(
                bottomItemDecoration
            )
        } else {
            // The wider right padding in horizontal mode leaves room for the expand control over
            // the row's end.
            findViewById<LabelFrame>(ViewIds.Id.recycleLabelLayout).setPadding(
                0, 0, dp2px(this@AbsEditorActivity, 37F).toInt(), 0
            )
            findViewById<AppCompatImageView>(ViewIds.Id.ivDropDown).animate()
                .rotation(180F).setDuration(100).start()
            findViewById<RecyclerView>(ViewIds.Id.recycle_labels).apply {
                layoutManager =
                    LinearLayoutManager(this@AbsEditorActivity, LinearLayoutManager.HORIZONTAL, false)
            }
            findViewById<RecyclerView>(ViewIds.Id.recycle_labels).removeItemDecoration(
                bottomItemDecoration
            )
            findViewById<RecyclerView>(ViewIds.Id.recycle_labels).addItemDecoration(
                labelItemDecoration
            )
        }
    }

    fun setSelectedLabels(labels: List<Label>?) {
        // Labels already in the list that match an incoming id are removed through the iterator
        // first, so the re-insert at position 0 below does not leave duplicates.
        with(getListAdapter().a().iterator()) {
            forEach {
                if (it is Label && labels?.filter { mode ->
                        mode.id == it.id
                    }?.isNotEmpty() == true) {
                    remove()
                }
            }
        }

        // Runs before the incoming labels are inserted, so the removals are applied to the view on
        // their own.
        getListAdapter().notifyDataSetChanged()
        labels?.forEach {
            it.isClicked = true
        }
        // 添加
        getListAdapter().a(
            0,
            labels?.filter { label ->
                run {
                    // Only normal labels the current member may edit are re-added; any others
                    // passed in are dropped from the list after being removed above.
                    label.type_name == LabelType.normal.name
                            && LabelPermissions.canEditLabel(
                        label,
                        SingleCoterieCache.instance?.getCoterie(getCoterie3()?.identifier ?: "")?.me
                    )
                }
            } ?: return
        )

        // Counted after the selected labels are inserted at the front, so the total includes them
        // together with any pinned labels already marked clicked.
        val labelClickedCount =
            getListAdapter().a().count { (it as? Label)?.isClicked == true }

        var index = getListAdapter().a().indexOfLast { it is AddLabelModel }
        // An index of 0 is skipped as well as -1, so an add-label item sitting at the very front
        // never gets its count updated.
        if (index > 0) {
            val l = getListAdapter().a()[index] as? AddLabelModel
            l?.labelCount = labelClickedCount
            // The count is passed as the change payload, so the holder can apply a partial bind
            // instead of a full rebind.
            getListAdapter().notifyItemChanged(index, labelClickedCount)
        }

        findViewById<RecyclerView>(ViewIds.Id.recycle_labels).scrollToPosition(0)

        updateLabelUpVisibility()
    }

    /**
     * The listener stays registered until a layout pass gives a non-zero height, so calling this
     * before the list is measured still takes effect once it is.
     */
    private fun updateLabelUpVisibility() {
        // 监听RecyclerView加载数据完毕事件
        findViewById<RecyclerView>(ViewIds.Id.recycle_labels).viewTreeObserver.addOnGlobalLayoutListener(
            object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // 确保RecyclerView已加载数据
                    if (findViewById<RecyclerView>(ViewIds.Id.recycle_labels).measuredHeight > 0) {
                        // 移除监听器，防止重复调用
                        findViewById<RecyclerView>(ViewIds.Id.recycle_labels).viewTreeObserver.removeOnGlobalLayoutListener(
                            this
                        )

                        // 横向排列时，最后一项完全可见则隐藏展开按钮
                        val layoutManager =
                            findViewById<RecyclerView>(ViewIds.Id.recycle_labels).layoutManager
                        // Only the horizontal single-row mode hides the expand control; in flow
                        // mode its visibility is left as it was.
                        if (layoutManager is LinearLayoutManager &&
                            layoutManager.orientation == LinearLayoutManager.HORIZONTAL
                        ) {
                            findViewById<RelativeLayout>(ViewIds.Id.labelUpLayout).visibility =
                                if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) {
                                    View.GONE
                                } else {
                                    View.VISIBLE
                                }
                        }
                    }
                }
            }
        )
    }

    private fun loadPinnedLabels() {
        SingleCoterieCache.instance?.let { cache ->
            val coterieId = getCoterie3()?.identifier ?: return
            cache.getCoterie(coterieId)?.let { coterie ->
                getListAdapter().a(
                    0,
                    coterie.pinned_labels?.filter { label ->
                        run {
                            LabelPermissions.canEditLabel(
                                label,
                                coterie.me
                            ) && label.type_name == LabelType.normal.name
                        }
                    }?.onEach { label ->
                        label.isClicked = label.id == getLabel()?.id
                        label.isPinned = true
                    }
                )
            }
        }

        updateLabelUpVisibility()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addLabelEvent(event: AddLabelEvent) {
        Log.d("MyEventBus", this@AbsEditorActivity.javaClass.name + " AddLabelEvent " + event)

        // Looks for existing labels by name. A match is moved to the front and selected instead of
        // creating a duplicate over the network.
        val labels = getListAdapter().a().filter {
            (it as? Label)?.name == event.name
        }
        if (!labels.isNullOrEmpty()) {
            // Each match is removed before being re-added at index 0; otherwise it would appear
            // twice.
            labels.forEach { getListAdapter().c(it) }
            getListAdapter().a(0, labels.onEach { (it as? Label)?.isClicked = true })
        } else {
            getCoterie3()?.identifier?.let { identifier ->
                getNetworkViewModel().createLabel(identifier, event.name) { label ->
                    // add label
                    getListAdapter().a(0, label.apply { isClicked = true })
                    val labelClickedCount =
                        getListAdapter().a().filter { (it as? Label)?.isClicked == true }.size

                    val index = getListAdapter().a().indexOfLast { it is AddLabelModel }
                    if (index > 0) {
                        (getListAdapter().a()[index] as? AddLabelModel)?.labelCount = labelClickedCount
                        // Here the whole list is refreshed, unlike the single-item payload update
                        // in setSelectedLabels.
                        getListAdapter().notifyDataSetChanged()
                    }
                    triggerQ(this)
                }
            }
        }
        findViewById<RecyclerView>(ViewIds.Id.recycle_labels).scrollToPosition(0)
        onResume2()
        // Clicking the editor after adding a label returns focus to the editing area.
        findViewById<KoalaRichEditorView>(ViewIds.Id.editor).performClick()
    }
}
